package com.brinotro.xdddev.yuan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.ui.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does: the stand-in backend, then RootActivity from the manifest's
 * launcher intent, following every activity the app starts. Each screen reached is printed (class
 * and visible texts) and saved as target/screens/NN-Class.png. A screen that starts nothing by
 * itself, has no input field and shows exactly one button gets that button pressed, as a user
 * would go on.
 * Not part of the normal test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends WithBackend {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int n = 1; intent != null && n <= 10; n++) {
            Activity screen = Driver.launch(intent);
            Driver.idle(200);
            List<String> texts = new ArrayList<String>();
            List<TextView> controls = new ArrayList<TextView>();
            collect(screen.getWindow().getDecorView(), texts, controls);
            File png = new File(dir, String.format("%02d-%s.png", n, screen.getClass().getSimpleName()));
            System.out.println("Screen " + n + ": " + screen.getClass().getName() + " " + texts + " -> " + png);
            screenshot(screen.getWindow().getDecorView(), png);
            intent = Driver.nextStarted(8);
            if (intent == null && controls.size() == 1 && controls.get(0) instanceof Button) {
                System.out.println("  pressing \"" + controls.get(0).getText() + "\"");
                controls.get(0).performClick();
                intent = Driver.nextStarted(8);
            }
        }
    }

    private static void collect(View view, List<String> texts, List<TextView> controls) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
            if (view instanceof Button || view instanceof EditText) {
                controls.add(tv);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, controls);
            }
        }
    }

    private static void screenshot(View decor, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
