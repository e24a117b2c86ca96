/*
 * Subclass of NotifServerHelper that copies the context passed to getInstance_ or rebind into the
 * inherited context field, and checks the thread before delegating getCentralAddress.
 */
package pl.bralelix.versacontrol.helper;

import android.content.Context;

import java.net.InetSocketAddress;

import org.androidannotations.api.BackgroundExecutor;

public final class NotifServerHelper_
    extends NotifServerHelper
{

    private Context context_;

    private NotifServerHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static NotifServerHelper_ getInstance_(Context context) {
        return new NotifServerHelper_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public String getCentralAddress(String mac, String panelId, InetSocketAddress serverAddressWithPort) {
        // Throws when called from the UI thread, which enforces the background-only rule of
        // getCentralAddress.
        BackgroundExecutor.checkBgThread();
        return super.getCentralAddress(mac, panelId, serverAddressWithPort);
    }

}
