// Small replacement for the badge library's Badge interface, written for this project.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    /** -1 shows a plain dot, 0 hides the badge, a positive number shows that number. */
    Badge setBadgeNumber(int badgeNumber);

    int getBadgeNumber();

    Badge setBadgeGravity(int gravity);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge bindTarget(View targetView);

    void hide(boolean animate);
}
