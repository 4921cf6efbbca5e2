// Part of the managed-runtime stand-in: a Java agent (loaded with -javaagent) that binds, as the
// real runtime's register does, every "private native n_*" method of a class implementing
// mono.android.IGCUserPeer, by giving it a body that boxes the arguments and calls
// Runtime.dispatch(peer, declaring class, method name, descriptor, arguments).
package mono.android;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Arrays;

public final class RuntimeAgent implements ClassFileTransformer {
	/** Wrapper classes indexed by ASM's Type sort (BOOLEAN = 1 to DOUBLE = 8). */
	private static final String[] WRAPPERS = {null, "java/lang/Boolean", "java/lang/Character",
			"java/lang/Byte", "java/lang/Short", "java/lang/Integer", "java/lang/Float",
			"java/lang/Long", "java/lang/Double"};

	public static void premain(String arguments, Instrumentation instrumentation) {
		instrumentation.addTransformer(new RuntimeAgent());
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
			ProtectionDomain domain, byte[] bytes) {
		ClassReader reader = new ClassReader(bytes);
		if (!Arrays.asList(reader.getInterfaces()).contains("mono/android/IGCUserPeer")) {
			return null;
		}
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor,
					String signature, String[] exceptions) {
				// Any native n_ method gets a body here at class load, whether Runtime.register's
				// method string lists it or not; the managed runtime binds only the methods named
				// in that string, so calling an unlisted one fails with UnsatisfiedLinkError.
				if ((access & Opcodes.ACC_NATIVE) == 0 || !name.startsWith("n_")) {
					return super.visitMethod(access, name, descriptor, signature, exceptions);
				}
				MethodVisitor method = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, descriptor,
						signature, exceptions);
				writeDispatch(method, className, name, descriptor);
				return null;
			}
		}, 0);
		return writer.toByteArray();
	}

	private static void writeDispatch(MethodVisitor method, String owner, String name, String descriptor) {
		method.visitCode();
		method.visitVarInsn(Opcodes.ALOAD, 0);
		method.visitLdcInsn(Type.getObjectType(owner));
		method.visitLdcInsn(name);
		method.visitLdcInsn(descriptor);
		Type[] arguments = Type.getArgumentTypes(descriptor);
		method.visitLdcInsn(arguments.length);
		method.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
		int slot = 1;
		for (int i = 0; i < arguments.length; i++) {
			Type argument = arguments[i];
			method.visitInsn(Opcodes.DUP);
			method.visitLdcInsn(i);
			method.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot);
			slot += argument.getSize();
			if (argument.getSort() < Type.ARRAY) {
				String wrapper = WRAPPERS[argument.getSort()];
				method.visitMethodInsn(Opcodes.INVOKESTATIC, wrapper, "valueOf",
						"(" + argument.getDescriptor() + ")L" + wrapper + ";", false);
			}
			method.visitInsn(Opcodes.AASTORE);
		}
		method.visitMethodInsn(Opcodes.INVOKESTATIC, "mono/android/Runtime", "dispatch",
				"(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;",
				false);
		Type result = Type.getReturnType(descriptor);
		if (result.getSort() == Type.VOID) {
			method.visitInsn(Opcodes.POP);
			method.visitInsn(Opcodes.RETURN);
		} else if (result.getSort() >= Type.ARRAY) {
			method.visitTypeInsn(Opcodes.CHECKCAST, result.getInternalName());
			method.visitInsn(Opcodes.ARETURN);
		} else {
			String wrapper = WRAPPERS[result.getSort()];
			method.visitTypeInsn(Opcodes.CHECKCAST, wrapper);
			method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, wrapper, result.getClassName() + "Value",
					"()" + result.getDescriptor(), false);
			method.visitInsn(result.getOpcode(Opcodes.IRETURN));
		}
		method.visitMaxs(0, 0);
		method.visitEnd();
	}
}
