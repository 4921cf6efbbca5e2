/*
 * Checks that the app's Java peer classes pass each platform call on to the managed runtime. Every
 * forwarded call is recorded in Runtime.calls as a peer, a method name and its arguments. Every
 * peer construction is recorded in TypeManager.activations together with a managed type, a
 * constructor signature and its arguments. Each test starts a component the way Android would,
 * using Robolectric controllers, broadcasts, pending intents or reflection. It then uses the
 * helpers below to pick that peer's records out of these shared lists by object identity.
 */
package seltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mono.MonoPackageManager;
import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cyretro.FirebaseService;
import cyretro.ScheduledAlarmHandler;

/** The app's Java peers, started where Android starts them, forward their calls to the managed runtime. */
@RunWith(RobolectricTestRunner.class)
public class AppPeersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Matches calls with == and not equals, so only calls recorded for this exact object are kept,
     * in the order they were recorded.
     */
    public static List<Runtime.Call> callsOf(Object peer) {
        return Runtime.calls.stream().filter(call -> call.peer() == peer).collect(Collectors.toList());
    }

    static List<String> methodsOf(Object peer) {
        return callsOf(peer).stream().map(Runtime.Call::method).collect(Collectors.toList());
    }

    static Object[] argumentsOf(Object peer, String method) {
        // reduce keeps the last matching call, so a method called twice yields the arguments of
        // its latest call. If the method was never called, orElseThrow throws
        // NoSuchElementException and the test fails.
        return callsOf(peer).stream().filter(call -> call.method().equals(method)).reduce((a, b) -> b).orElseThrow().args();
    }

    /** The one activation of the peer, checked against the managed type its class registered. */
    static TypeManager.Activation activationOf(Object peer) {
        // A peer must be activated exactly once. Its managed type must also be the one registered
        // for its Java class, so a peer activated under another class's type fails here.
        List<TypeManager.Activation> activations = TypeManager.activations.stream()
                .filter(activation -> activation.peer() == peer).collect(Collectors.toList());
        assertEquals(1, activations.size());
        assertEquals(Runtime.registrations.get(peer.getClass()).managedType(), activations.get(0).managedType());
        return activations.get(0);
    }

    @Test
    public void theAppStartsAndItsLauncherActivityForwardsItsLifecycle() throws Exception {
        // Robolectric has already created the manifest's application by this point. The only
        // forwarded call expected is n_onCreate, which shows that nothing else ran before the
        // test.
        assertTrue(app instanceof MainApplication);
        assertSame(app, MonoPackageManager.getContext());
        assertEquals(List.of("n_onCreate"), methodsOf(app));

        // setup in AppStart.launch takes the activity through create, start and resume, and each
        // step shows up below as one forwarded call.
        ActivityController<? extends Activity> controller = AppStart.launch(app);
        MainActivity activity = (MainActivity) controller.get();
        assertEquals("", activationOf(activity).signature());
        assertEquals(List.of("n_onCreate", "n_onStart", "n_onResume"), methodsOf(activity));

        Intent next = new Intent(activity, AuthLoginActivity.class);
        activity.startActivity(next);
        // The peer forwards startActivity, and Robolectric still records the same intent as the
        // next started activity, so both checks must see one object.
        assertSame(next, argumentsOf(activity, "n_startActivity")[0]);
        assertSame(next, shadowOf(activity).getNextStartedActivity());
        Intent again = new Intent("again");
        controller.newIntent(again);
        assertSame(again, argumentsOf(activity, "n_onNewIntent")[0]);
        String[] permissions = {"android.permission.BLUETOOTH_SCAN"};
        int[] grants = {0};
        activity.onRequestPermissionsResult(7, permissions, grants);
        // The request code, the permissions and the grants arrive unchanged and in that order.
        // assertArrayEquals compares the nested arrays element by element.
        assertArrayEquals(new Object[] {7, permissions, grants}, argumentsOf(activity, "n_onRequestPermissionsResult"));
        controller.pause().stop();
        // Only the last forwarded call is checked, because pause also adds a call before stop.
        assertEquals("n_onStop", methodsOf(activity).get(methodsOf(activity).size() - 1));
    }

    @Test
    public void theLoginActivityAndItsWebViewClientForwardTheirCalls() {
        AuthLoginActivity activity = Robolectric.buildActivity(AuthLoginActivity.class,
                new Intent(app, AuthLoginActivity.class)).setup().get();
        // Unlike the launcher activity, this activity's forwarded calls stop at n_onStart, with no
        // n_onResume even though setup was used.
        assertEquals(List.of("n_onCreate", "n_onStart"), methodsOf(activity));
        assertEquals(0, activationOf(activity).args().length);

        AuthLoginActivity_AuthLoginWebViewClient plain = new AuthLoginActivity_AuthLoginWebViewClient();
        // The no-argument constructor and the one taking an activity each activate the peer.
        // Signatures name one managed type per constructor parameter, and the recorded arguments
        // are the constructor's own.
        assertEquals("", activationOf(plain).signature());
        AuthLoginActivity_AuthLoginWebViewClient client = new AuthLoginActivity_AuthLoginWebViewClient(activity);
        assertEquals("Android.App.Activity, Mono.Android", activationOf(client).signature());
        assertArrayEquals(new Object[] {activity}, activationOf(client).args());

        WebView view = new WebView(activity);
        view.setWebViewClient(client);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://login.example/callback"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The client installed on the WebView gets the request. It returns false and still
        // forwards both the view and the request.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request));
        assertArrayEquals(new Object[] {view, request}, argumentsOf(client, "n_shouldOverrideUrlLoading"));
    }

    @Test
    public void theCallbackActivityComesUpAndActivatesItsPeer() {
        ActivityController<AuthCallbackActivity> controller = Robolectric.buildActivity(AuthCallbackActivity.class,
                new Intent(app, AuthCallbackActivity.class)).setup();
        assertEquals("", activationOf(controller.get()).signature());
        // Coming up means the activity is not finishing right after setup.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void theManifestsReceiversForwardWhatTheyReceive() throws PendingIntent.CanceledException {
        int before = Runtime.calls.size();
        // setClass makes the broadcast explicit, so it reaches this receiver directly.
        Intent stateChange = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).setClass(app, BluetoothBroadcastReceiver.class);
        app.sendBroadcast(stateChange);
        Intent alarm = new Intent(app, ScheduledAlarmHandler.class).putExtra("job", "sync");
        PendingIntent pending = PendingIntent.getBroadcast(app, 0, alarm, PendingIntent.FLAG_IMMUTABLE);
        // The alarm handler is reached through a broadcast PendingIntent, as a scheduled alarm
        // would reach it. idle then delivers both broadcasts on the main looper.
        pending.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Only calls recorded after before are looked at, so earlier tests' records in the shared
        // list cannot be counted.
        List<Runtime.Call> received = Runtime.calls.subList(before, Runtime.calls.size()).stream().filter(call -> call.method().equals("n_onReceive"))
                .collect(Collectors.toList());
        assertEquals(2, received.size());
        assertTrue(received.get(0).peer() instanceof BluetoothBroadcastReceiver);
        // n_onReceive carries the context first and the intent second. Delivery follows send
        // order, so the Bluetooth broadcast comes first and the alarm second.
        assertEquals(BluetoothAdapter.ACTION_STATE_CHANGED, ((Intent) received.get(0).args()[1]).getAction());
        assertTrue(received.get(1).peer() instanceof ScheduledAlarmHandler);
        assertEquals("sync", ((Intent) received.get(1).args()[1]).getStringExtra("job"));
        assertSame(app, ((android.content.Context) received.get(1).args()[0]).getApplicationContext());
    }

    @Test
    public void thePushServiceForwardsTokensAndMessages() {
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().startCommand(0, 1).get();
        service.onNewToken("token-1");
        RemoteMessage message = new RemoteMessage(new Bundle());
        service.onMessageReceived(message);
        // Creating and starting the service record no calls for it, so only the two calls made
        // directly appear, in order.
        assertEquals(List.of("n_onNewToken", "n_onMessageReceived"), methodsOf(service));
        assertArrayEquals(new Object[] {"token-1"}, argumentsOf(service, "n_onNewToken"));
        assertArrayEquals(new Object[] {message}, argumentsOf(service, "n_onMessageReceived"));
    }

    @Test
    public void renderersActivateTheirManagedRendererForEachConstructor() throws Exception {
        AttributeSet attributes = Robolectric.buildAttributeSet().build();
        String context = "Android.Content.Context, Mono.Android";
        // Signatures join the managed parameter types with ':', so each constructor adds one more
        // type to the one before it.
        String[] signatures = {context, context + ":Android.Util.IAttributeSet, Mono.Android",
                context + ":Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib"};
        Object[][] arguments = {{app}, {app, attributes}, {app, attributes, 5}};
        Class<?>[] renderers = {quanotra.BorderlessEntryRenderer.class, quanotra.CustomDatePickerRenderer.class,
                quanotra.CustomSearchBarRenderer.class, quanotra.CustomTimePickerRenderer.class,
                miratix.ExtendedDatePickerRenderer.class, fenvador.CircularButtonRenderer.class};
        for (Class<?> renderer : renderers) {
            for (int i = 0; i < 3; i++) {
                Class<?>[] parameters = {android.content.Context.class, AttributeSet.class, int.class};
                // copyOf keeps the first i+1 parameter types to pick the constructor. For example,
                // i = 1 selects (Context, AttributeSet), which must record signatures[1] and the
                // arguments {app, attributes}. The int 5 is passed boxed and is unboxed by
                // newInstance.
                Object view = renderer.getConstructor(java.util.Arrays.copyOf(parameters, i + 1)).newInstance(arguments[i]);
                assertEquals(signatures[i], activationOf(view).signature());
                assertArrayEquals(arguments[i], activationOf(view).args());
            }
        }
        View subclass = new fenvador.CircularButtonRenderer(app) { };
        // An anonymous subclass of a renderer records no activation at all; only the renderer
        // classes themselves are activated.
        assertTrue(TypeManager.activations.stream().noneMatch(activation -> activation.peer() == subclass));
    }
}
