// Stand-in for the album library's check callback, written for this project.
package org.chengpu.album.callback;

import android.widget.CompoundButton;

public interface OnItemCheckedListener {
    void onItemChecked(CompoundButton button, int position, boolean isChecked);
}
