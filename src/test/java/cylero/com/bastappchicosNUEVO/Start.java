/*
 * Prints the first screen as text. After prepare and launch, it waits until the characters list
 * has rows or the no-connection view is visible. It then lists the tab titles, putting the
 * selected one in brackets, followed by either the no-connection message or each row's character
 * name. Nothing is asserted: the output only shows what the screen holds.
 */
package cylero.com.bastappchicosNUEVO;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import cylero.com.bastappchicos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: MainActivity under Robolectric against the stand-in data server, printing what
 * the first screen shows. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host.prepare();
        System.out.println("Data server: " + Host.server.url());
        android.app.Activity activity = Host.launch();
        RecyclerView list = activity.findViewById(R.id.characterReciclerView);
        View noConnection = activity.findViewById(R.id.no_conexion);
        // Either outcome ends the wait, so an unreachable server prints its message instead of
        // timing out.
        Host.idleUntil(() -> list.getChildCount() > 0 || noConnection.getVisibility() == View.VISIBLE);

        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName() + "\nTabs:");
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Example: with the first of titles A, B and C selected, this prints " [A] B C".
            screen.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        if (noConnection.getVisibility() == View.VISIBLE) {
            // The message is read from the no-connection view's first child, which is cast to
            // TextView.
            screen.append("\n").append(((TextView) ((android.view.ViewGroup) noConnection).getChildAt(0)).getText());
        } else {
            for (int i = 0; i < list.getChildCount(); i++) {
                screen.append("\n  ").append(((TextView) list.getChildAt(i).findViewById(R.id.characterName)).getText());
            }
        }
        System.out.println(screen);
    }
}
