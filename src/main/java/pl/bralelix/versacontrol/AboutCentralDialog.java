/*
 * Builds an alert dialog that describes a central. The title comes from its name, and a custom
 * view shows the panel type, the panel version, a module name and, when one is present, the module
 * version. Versions are shown as major, two-digit minor and compilation date. The single OK button
 * has an empty listener, so a click only closes the dialog.
 */
package pl.bralelix.versacontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Formatter;

import pl.bralelix.versacontrol.central.PanelType;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.Version;

/**
 * Dialog for displaying information about the Central
 */
public class AboutCentralDialog extends AlertDialog {

    public AboutCentralDialog(Context context, Central central) {
        super(context);
        setTitle(context.getString(R.string.system_with_name_device, central.getName()));
        setView(buildView(central));
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Builds the modal view from a Central
     */
    private View buildView(Central central) {

        ViewGroup dialogView = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.d_about_central, null);

        // The panel type code sets both the displayed type and the module name chosen below.
        PanelType type = PanelType.fromCode(central.getPanelTypeCode());

        ((TextView) dialogView.findViewById(R.id.tv_central_type)).setText(type.toString());
        ((TextView) dialogView.findViewById(R.id.tv_central_version))
                .setText(formatVersion(central.getPanelVersion()));

        String moduleName;
        // VERSA_PLUS and VERSA_IP show their own type name as the module; every other type shows
        // one fixed module name.
        switch (type) {
            case VERSA_PLUS:
            case VERSA_IP:
                moduleName = type.toString();
                break;
            default:
                moduleName = "ETHM-1 Plus";
        }
        ((TextView) dialogView.findViewById(R.id.tv_central_module)).setText(moduleName);
        TextView moduleVersion = (TextView) dialogView.findViewById(R.id.tv_central_module_version);
        // With no module version, both the caption and the value are set to GONE, so no empty row
        // is left behind.
        if (central.getModuleVersion() != null) {
            moduleVersion.setText(formatVersion(central.getModuleVersion()));
        } else {
            dialogView.findViewById(R.id.tv_central_module_version_caption).setVisibility(View.GONE);
            moduleVersion.setVisibility(View.GONE);
        }

        return dialogView;
    }

    private String formatVersion(Version version) {
        // The minor number is zero-padded and the date is printed as year-month-day; e.g. major 1
        // and minor 5 give "v1.05" followed by the date.
        return new Formatter()
                .format("v%d.%02d %tF", version.getMajor(),
                        version.getMinor(), version.getCompilation())
                .toString();
    }
}
