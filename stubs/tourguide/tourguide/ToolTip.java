// Stand-in for tourguide.tourguide.ToolTip (TourGuide library): text, placement and colour of a tour step's tooltip.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

public class ToolTip {
    CharSequence description = "";
    int gravity = Gravity.CENTER;
    int backgroundColor = Color.parseColor("#3498db");
    View.OnClickListener onClickListener;

    public ToolTip setDescription(CharSequence description) {
        this.description = description;
        return this;
    }

    /** Side(s) of the target the tooltip is put on; CENTER puts it over the target. */
    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }
}
