package holders;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one app row or cell, kept in its tag.
 */
public class ViewHolder {
    /**
     * Found once per row and reused on each rebind instead of being looked up again.
     */
    public ImageView icon;
    public ImageView check;
    public ImageView menu;
    public TextView name;
}
