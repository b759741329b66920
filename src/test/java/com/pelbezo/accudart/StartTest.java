/*
 * Checks the first start with no service URL stored. The activity stays signed out, shows the
 * signed-out text in its first row with the sign-in menu item and a white background, toasts that
 * the service URL is not set, and starts SettingsActivity. No server is started, so no connection
 * preferences exist when the activity is set up.
 */
package com.pelbezo.accudart;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.pelbezo.accudart.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Jobs {

    @Test
    public void firstStartWithoutServiceUrlOpensSettings() throws Exception {
        AccuDartActivity activity = Robolectric.buildActivity(AccuDartActivity.class).setup().get();

        TextView row = activity.findViewById(R.id.rows_container).findViewById(R.id.row_list_item_text);
        assertEquals(activity.getString(R.string.app_state_signed_out), row.getText().toString());
        assertTrue(menu(activity).findItem(R.id.action_sign_in).isVisible());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.findViewById(R.id.scroll_rows_container).getBackground()).getColor());
        assertEquals(activity.getString(R.string.service_url_not_set), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
