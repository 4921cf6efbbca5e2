// Stand-in for the UI framework's web authenticator callback activity peer: a plain Activity with
// no behaviour of its own.
package crc64a0e0a82d0db9a07d;

import android.app.Activity;

public class WebAuthenticatorCallbackActivity extends Activity {
}
