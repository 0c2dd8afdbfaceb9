package net.meltetia.nscore;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import net.meltetia.nscore.exception.UnsupportedDeviceException;
import net.meltetia.nscore.opus.OpusDecoder;
import net.meltetia.nscore.opus.OpusException;

public class NsUtils {
    public static boolean isReady() {
        // Always true; nothing is checked.
        return true;
    }

    /**
     * 문자열의 배열에서 문자열을 찾아 첫번째로 일치하는 인덱스를 반환한다.
     *
     * @param list 문자열의 배열
     * @param s    찾으려는 문자열
     * @return 첫번째로 일치하는 인덱스, 없으면 0
     */
    public static int indexOf(String[] list, String s) {
        // Elements are compared with list[i].equals(s), so a null element throws
        // NullPointerException, while a null s simply never matches.
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(s)) {
                return i;
            }
        }
        // Not found also yields 0, the same as a match at index 0; an empty list gives 0 as well.
        return 0;
    }

    /**
     * 광고 이미지를 데이터 디렉토리에서부터 로드한다.
     */
    public static Bitmap loadAdImage(Context context, String filename) {
        Bitmap image = null;
        try {
            ContextWrapper cw = new ContextWrapper(context);
            ApplicationInfo ai = cw.getApplicationInfo();
            // Reads <dataDir>/ads/<filename>, so filename is taken as a path relative to the ads
            // folder. A missing file returns null without logging.
            FileInputStream fIn = new FileInputStream(ai.dataDir + "/ads/" + filename);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 1 keeps full resolution; no downsampling is done.
            options.inSampleSize = 1;
            options.inPurgeable = true;
            options.inDither = false;
            // RGB_565 uses 2 bytes per pixel and drops alpha. For example, a 400x300 image takes
            // 240,000 bytes instead of 480,000 for ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // decodeStream returns null when the data is not a decodable image, so callers must
            // handle null from both this path and the missing-file path.
            image = BitmapFactory.decodeStream(fIn, null, options);
            fIn.close();
        } catch (FileNotFoundException fnfe) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    public static String getGatewayAddress(Context context) {
        String ip;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

            ip = (dhcpInfo.gateway & 0xff) + "."
                    + (dhcpInfo.gateway >> 8 & 0xff) + "."
                    + (dhcpInfo.gateway >> 16 & 0xff) + "."
                    + (dhcpInfo.gateway >> 24 & 0xff);
            System.out.println(ip);
        } catch (Exception e) {
            e.printStackTrace();
            // Used only when an exception is thrown, for example a null service or a null
            // DhcpInfo.
            ip = "192.168.23.1";
        }
        return ip;
    }

    /**
     * 디바이스의 지원여부를 검사한다.<br>
     * 코덱이나 필수 기능들에 대한 지원여부를 체크한다.
     *
     * @throws UnsupportedDeviceException
     */
    public static void verifyDeviceSupport() throws UnsupportedDeviceException {
        // 코덱 지원여부
        try {
            // The decoder is discarded; only whether construction throws OpusException matters.
            // The codec is checked before the OS version, so a device failing both reports the
            // codec message.
            new OpusDecoder(48000, 2, 1);
        } catch (OpusException e) {
            e.printStackTrace();
            throw new UnsupportedDeviceException("코덱을 사용할 수 없는 디바이스");
        }
        // OS 버전
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            throw new UnsupportedDeviceException("지원하지 않는 OS 버전");
        }
    }

    /**
     * 새 스레드를 시작하여 지정한 시간 동안 재운다.
     *
     * @param millis 쉬고 싶은 시간(milli second)
     */
    public static void sleepThread(final int millis) {
        // The caller is not delayed; it returns at once and only the new thread waits.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * 배열의 요소를 삭제한다.
     *
     * @param array 요소를 삭제할 배열
     * @param index 삭제할 요소의 인덱스
     */
    public static void removeElementAt(Object[] array, int index) {
        // Shifts later elements left by one without shrinking the array and empties the last slot.
        // For example, [a,b,c,d] with index 1 becomes [a,c,d,null]. An index past the end throws.
        System.arraycopy(array, index + 1, array, index, array.length - 1 - index);
        array[array.length - 1] = null;
    }

    /**
     * 지정한 클래스의 인스턴스가 백그라운드에서 실행 중인지의 여부를 반환한다.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The match is on the fully qualified
        // class name, so same-named classes in other packages do not count.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 파일을 삭제한다<br>
     * 주소에 해당하는 파일이 없는 경우에도 예외를 발생시키지 않는다.
     *
     * @param src 파일주소
     * @return 작업 성공여부
     */
    public static boolean deleteFile(String src) {
        try {
            // True only when a file was removed. A null src throws and returns false.
            return new File(src).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 두개의 배열을 합한다.
     */
    public static String[] concatArrays(String[] inArray1, String[] inArray2) {
        // Order is kept: all of inArray1, then all of inArray2. For example, lengths 2 and 3 give
        // 5 with inArray2 starting at 2. A null argument throws NullPointerException.
        String[] outArray = new String[inArray1.length + inArray2.length];
        System.arraycopy(inArray1, 0, outArray, 0, inArray1.length);
        System.arraycopy(inArray2, 0, outArray, inArray1.length, inArray2.length);
        return outArray;
    }
}
