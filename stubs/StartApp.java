// The host's part of the start: Robolectric stands in for the Android device. It launches
// MainActivity with a microphone of real-time silence, types the credentials and presses Connect as
// a user would, runs the main looper for some seconds, then prints what the screen shows.
// Run by ../start (system properties start.devId, start.authKey, start.wssUrl, start.seconds).
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelnovik.simboalphademo.R;
import com.pelnovik.simboalphademo.TestServers;
import com.pelnovik.simboalphademo.views.activity.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        // The microphone here yields only silence, each read filled with zeros after a 20 ms
        // sleep, whereas a device's AudioRecord returns captured sound.
        TestServers.INSTANCE.silentMicrophone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.<EditText>findViewById(R.id.dev_id_ed).setText(System.getProperty("start.devId"));
        activity.<EditText>findViewById(R.id.auth_key_ed).setText(System.getProperty("start.authKey"));
        activity.<EditText>findViewById(R.id.wss_url_ed).setText(System.getProperty("start.wssUrl"));
        activity.<Button>findViewById(R.id.connect_btn).performClick();

        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.seconds"));
        while (System.currentTimeMillis() < end) {
            // Under Robolectric the main looper runs posted work only when idled, unlike a
            // device's, so this loop advances its clock 20 ms per step while real time passes for
            // the network threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }

        ViewPager pager = activity.findViewById(R.id.msg_view_pager);
        System.out.println("== Tabs: " + pager.getAdapter().getPageTitle(0) + " | " + pager.getAdapter().getPageTitle(1));
        System.out.println("== WSS RX tab:\n" + activity.<EditText>findViewById(R.id.wss_msg_txt).getText());
        System.out.println("== Conversation tab:");
        RecyclerView conv = activity.findViewById(R.id.conv_rv);
        RecyclerView.Adapter adapter = conv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(conv, 0);
            adapter.bindViewHolder(holder, i);
            TextView right = holder.itemView.findViewById(R.id.conv_right);
            TextView left = holder.itemView.findViewById(R.id.conv_left);
            TextView shown = right.getVisibility() == TextView.VISIBLE ? right : left;
            System.out.println((shown == right ? "  [right] " : "  [left]  ") + shown.getText().toString().replace("\n", "\n           "));
        }
        System.out.println("== Last toast: " + ShadowToast.getTextOfLatestToast());
        activity.<ImageView>findViewById(R.id.pelnovik_conn_status_iv).performClick();
        System.out.println("== LED toast: " + ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }
}
