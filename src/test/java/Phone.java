/*
 * Builds MicroEmulator's J2SE device once per JVM and reads the pixels of Images back as ints for
 * the tests' asserts. start is synchronized and returns early once DeviceFactory holds a device,
 * so any test class may call it first.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * A MicroEmulator device with no display, built once the way org.microemu.app.Headless builds
 * it, so that tests can decode pictures and draw into mutable Images.
 */
final class Phone {

    static synchronized void start() {
        // A device set earlier in the run is kept, so every call after the first does nothing.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        // The context hands the device a display that draws nowhere, the J2SE input and fonts, and
        // resources looked up on the test classpath.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            // Returning false means a platform request is never carried out.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        // The device is registered and then initialised inside the synchronized method, so two
        // threads cannot each build one.
        DeviceFactory.setDevice(device);
        device.init(context);
    }

    // The pixels of a mutable Image, row by row, as 0xAARRGGBB.
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // With a scanlength equal to the width, the pixel at (x, y) lands at y * width + x, which
        // is how the tests index it.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
