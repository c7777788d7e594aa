package ca.valdelix.android.vod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches SplashActivity under Robolectric with the stand-ins running, follows the
 * activities it starts, and prints and saves (target/screen.png) the screen it lands on. With
 * -Dcustomer=NAME the person taps Sign in and the host plays the browser for that customer.
 */
@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.setUp();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity screen = Host.follow(launch, null);
        String customer = System.getProperty("customer", "");
        if (!customer.isEmpty() && screen instanceof OAuthLoginActivity) {
            screen.findViewById(R.id.login_button).performClick();
            screen = Host.follow(Host.awaitStarted(), customer);
        }
        Host.settle(2000);

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Host.visibleText(screen)) {
            System.out.println("  " + text);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
