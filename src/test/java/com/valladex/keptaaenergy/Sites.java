package com.valladex.keptaaenergy;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the stand-in server, the main looper and the stand-ins' kept state. */
public final class Sites {
    private Sites() {
    }

    public static void start() throws Exception {
        StubServer.ensureStarted();
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not met in time");
    }

    public static String request(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Moves the local clock, through the default time zone, to half past the hour on the given day
     * of the coming week, and returns that local time. The caller restores the zone.
     */
    public static LocalDateTime localTime(DayOfWeek day, int hour) {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        LocalDateTime target = now.with(TemporalAdjusters.nextOrSame(day)).withHour(hour).withMinute(30);
        TimeZone.setDefault(new SimpleTimeZone((int) Duration.between(now, target).toMillis(), "TestClock"));
        return target;
    }

    /** Summer TOU pricing runs from May to October. */
    public static boolean summer(LocalDateTime time) {
        return time.getMonthValue() >= 5 && time.getMonthValue() <= 10;
    }

    /** The TOU period of a local time: "off", "mid" or "on" (weekends, evenings and nights are off-peak). */
    public static String touPeriod(LocalDateTime time) {
        boolean summer = summer(time);
        int hour = time.getHour();
        if (time.getDayOfWeek().getValue() >= 6 || hour >= 19 || hour < 7) {
            return "off";
        }
        return (hour >= 11 && hour < 17) == summer ? "on" : "mid";
    }

    public static <T extends Activity> T open(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A fresh database tree without the listeners of earlier tests, and nobody signed in. */
    public static void resetFirebase() throws Exception {
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseAuth.getInstance().signOut();
    }

    /** Signs up a new account through the Auth stand-in, with the given display name. */
    public static FirebaseUser signUp(String name) throws Exception {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        final String email = name.replaceAll("\\s", "").toLowerCase() + System.nanoTime() + "@example.com";
        auth.createUserWithEmailAndPassword(email, "secret1");
        await(() -> auth.getCurrentUser() != null && email.equals(auth.getCurrentUser().getEmail()));
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        return auth.getCurrentUser();
    }

    /** The value at a path of the database stand-in, read as the app reads it. */
    public static Object read(String path) throws Exception {
        final AtomicReference<Object[]> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value.set(new Object[]{dataSnapshot.getValue()});
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        await(() -> value.get() != null);
        return value.get()[0];
    }

    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
