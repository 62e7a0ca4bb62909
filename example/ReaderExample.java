import android.content.Context;
import android.os.Looper;

import com.zallatia.android.audiojack.AudiojackControllerMsg;
import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.ReaderInfo.DEVICE_TYPE;
import com.zallatia.android.audiojack.tasks.TaskManager;
import com.zallatia.android.audiojack.tools.CommManagerAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.ReaderStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does: joins CommManagerAudio and TaskManager, loads the phone settings, connects a
 * UniMag reader (here the stand-in in stubs/), reads a card swipe and sends a command, printing
 * each callback. Card data and command come from the system properties card and command (hex).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample implements AudiojackControllerMsg {
    private volatile boolean connected, answered;

    @Override
    public void deviceConnected() {
        System.out.println("deviceConnected");
        connected = true;
    }

    @Override
    public void deviceDisconnected() {
        System.out.println("deviceDisconnected");
        connected = false;
    }

    @Override
    public void responseMsg(byte[] returnByte, int payload_length) {
        System.out.println("responseMsg: " + Common.getHexStringFromBytes(returnByte) + " (" + payload_length + " bytes)");
        answered = true;
    }

    @Override
    public void plugStatusChange(boolean isPlugged) {
        System.out.println("plugStatusChange: " + isPlugged);
    }

    @Test
    public void run() throws Exception {
        byte[] card = Common.getBytesFromHexString(System.getProperty("card", "3B343131313131313131313131313131313F"));
        byte[] command = Common.getBytesFromHexString(System.getProperty("command", "0252"));
        Context context = RuntimeEnvironment.getApplication();

        CommManagerAudio reader = new CommManagerAudio(this, context, DEVICE_TYPE.DEVICE_UNIMAG);
        TaskManager tasks = new TaskManager(this, context, DEVICE_TYPE.DEVICE_UNIMAG);
        tasks.setReaderXommunication(reader);
        reader.listener_register();

        ReaderStandIn standIn = new ReaderStandIn(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        standIn.plugIn();

        File settings = new File(context.getFilesDir(), "IDT_uniMagCfg4.0.xml");
        Files.copy(new File("IDT_uniMagCfg4.0.xml").toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
        reader.config_setPath(settings.getPath());
        System.out.println("config_load: " + reader.config_load(false) + ", XML version " + reader.getInfo_loadedXmlVersion());

        System.out.println("task_start_connect: " + tasks.task_start_connect());
        waitUntil(() -> connected);

        answered = false;
        System.out.println("task_start_swipe: " + tasks.task_start_swipe());
        Thread.sleep(300);
        standIn.swipe(card);
        waitUntil(() -> answered);

        answered = false;
        System.out.println("task_start_command: " + tasks.task_start_command(command, 0));
        waitUntil(() -> answered);

        standIn.unplug();
        reader.release();
        tasks.release();
    }

    /** Runs the main looper, as an app's main thread would, until the condition holds (at most 20 s). */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
