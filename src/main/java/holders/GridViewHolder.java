/*
 * Grid cells keep only the shared icon, check, menu and name views.
 */
package holders;

public class GridViewHolder extends ViewHolder {
}
