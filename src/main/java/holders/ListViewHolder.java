/*
 * List rows add version and package-name text views to the shared cell views.
 */
package holders;

import android.widget.TextView;

public class ListViewHolder extends ViewHolder {
    public TextView versionName;
    public TextView packageName;
}
