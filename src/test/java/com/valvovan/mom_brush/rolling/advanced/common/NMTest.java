/*
 * Calls NM's network methods against NMServer, started in the same JVM, and checks return codes,
 * getLastErrorCode and the user fields NM writes into DM. The server is shared across tests, so
 * each test joins its own user and never reads another test's data. upload builds a two-part
 * BrushingResult and asserts that sending it succeeds. at makes hour-aligned timestamps within one
 * fixed month, so day numbers order results and bound query windows. The banner and care-feedback
 * checks rely on content that NMServer serves.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.valvovan.mom_brush.rolling.advanced.data.AutoFeedbackItem;
import com.valvovan.mom_brush.rolling.advanced.data.BannerItem;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingItem;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingResult;
import com.valvovan.mom_brush.rolling.advanced.data.CareFeedbackItem;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import nmserver.NMServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** NM's calls against the server stand-in (one per JVM, shared: each test has its own user). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NMTest {
    private NM nm;
    /**
     * Grade and type are read from Globals once and passed unchanged to every query that needs
     * them.
     */
    private final int grade = Globals.getInstance().getAppGrade();
    private final int type = Globals.getInstance().getAppType();

    @Before
    public void setUp() throws Exception {
        NMServer.startForTests(); // before NM reads nm.base_url
        nm = NM.getInstance();
        // DM needs a context because a successful login writes the user's fields into it.
        DM.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Creates the cache directory that ImageDownloader writes into, which the photo test
        // checks for a file.
        Util.getInstance().makeImageCacheDir();
    }

    private static long at(int day, int hour) {
        // Every timestamp compared in these tests comes from this helper or the same calendar
        // class, so the default time zone cancels out.
        return new GregorianCalendar(2024, 2, day, hour, 0).getTimeInMillis();
    }

    /** Uploads one result of two parts: each part good/bad counts and duration in ms. */
    private void upload(String uid, long date, int good, int bad, long partMs, int left, int right) {
        BrushingResult r = new BrushingResult();
        r.setUserId(uid);
        r.setBrushingDate(date);
        r.setLeftBalanceCnt(left);
        r.setRightBalanceCnt(right);
        r.setUpBalanceCnt(5);
        r.setDownBalanceCnt(5);
        // Parts 3 and 4 get identical counts and durations, so a result's elapsed time is twice
        // partMs: e.g. 40000 gives the 80000 asserted later.
        for (int pos = 3; pos < 5; pos++) {
            BrushingItem item = new BrushingItem();
            item.setPartId(pos);
            item.setGoodCnt(good);
            item.setBadCnt(bad);
            item.setDuration(partMs);
            r.getResultList().add(item);
        }
        // sendBrushingResult returns 0 on success.
        assertEquals(0, nm.sendBrushingResult(r));
    }

    private void join(String uid, Bitmap photo) {
        // Every user gets the same password, which the login checks reuse; photo may be null.
        assertEquals(0, nm.joinUser(uid, "secret1", "Kim", "F", "2010.05.17", photo));
    }

    @Test
    public void joinThenLoginFillsDm() {
        join("join@test.com", null);
        // A second join with the same id is refused even though every other field differs.
        assertEquals(NM.ERR_USER_ID_DUPLICATED, nm.joinUser("join@test.com", "x", "y", "M", "2001.01.01", null));

        assertEquals(NM.ERR_PASSWORD_NOT_MATCHED, nm.loginUser("join@test.com", "wrong"));
        // A failed login leaves DM's user id empty.
        assertEquals("", DM.getInstance().getUserId());
        assertEquals(NM.ERR_USER_NOT_EXIST, nm.loginUser("nobody@test.com", "secret1"));

        assertEquals(0, nm.loginUser("join@test.com", "secret1"));
        DM dm = DM.getInstance();
        assertEquals("join@test.com", dm.getUserId());
        assertEquals("Kim", dm.getUserName());
        assertEquals("F", dm.getUserGender());
        assertEquals("2010.05.17", dm.getUserBirthdate());
        // Joined without a photo, so the image URL comes back empty.
        assertEquals("", dm.getUserImgUrl());
    }

    @Test
    public void uploadedResultsComeBackInTheirWindowOldestFirst() {
        join("brush@test.com", null);
        // Uploaded out of order, with the day-20 result outside the day-1 to day-10 window. Only
        // the two day-6 results return, the 8 o'clock one first.
        upload("brush@test.com", at(6, 20), 9, 1, 40000, 7, 3);
        upload("brush@test.com", at(6, 8), 2, 8, 30000, 1, 1);
        upload("brush@test.com", at(20, 8), 5, 5, 30000, 1, 1);

        ArrayList<BrushingResult> list = nm.getBrushingResultList("brush@test.com", grade, type, at(1, 0), at(10, 0));
        assertEquals(0, nm.getLastErrorCode());
        assertEquals(2, list.size());
        assertEquals(at(6, 8), list.get(0).getBrushingDate());
        BrushingResult r = list.get(1);
        assertEquals(at(6, 20), r.getBrushingDate());
        assertEquals(80000, r.getElapsedTime());
        assertEquals(7, r.getLeftBalanceCnt());
        assertEquals(3, r.getRightBalanceCnt());
        assertEquals(5, r.getDownBalanceCnt());
        assertEquals(2, r.getResultList().size());
        BrushingItem part = r.getResultList().get(1);
        assertEquals(4, part.getPartId());
        assertEquals(9, part.getGoodCnt());
        assertEquals(1, part.getBadCnt());
        assertEquals(40000, part.getDuration());

        // The list itself is ignored; only the error code set for an unknown user is checked.
        nm.getBrushingResultList("nobody@test.com", grade, type, 0, at(10, 0));
        assertEquals(NM.ERR_USER_NOT_EXIST, nm.getLastErrorCode());
    }

    @Test
    public void autoFeedbackIsComputedPerDayFromResults() {
        join("feedback@test.com", null);
        // 4th: two 3-minute brushings, balanced, 90 % good; 5th: one of 30 s, one-sided, 40 % good
        upload("feedback@test.com", at(4, 8), 9, 1, 90000, 5, 5);
        upload("feedback@test.com", at(4, 20), 9, 1, 90000, 5, 5);
        upload("feedback@test.com", at(5, 8), 4, 6, 15000, 9, 1);

        // The window runs from the start of day 4 to the end of day 10, taken from Util's day
        // bounds, so each day with results yields one item.
        ArrayList<AutoFeedbackItem> list = nm.getAutoFeedbackList("feedback@test.com",
                Util.getInstance().getMinMillisOfDay(at(4, 0)), Util.getInstance().getMaxMillisOfDay(at(10, 0)), grade, type);
        assertEquals(0, nm.getLastErrorCode());
        assertEquals(2, list.size());

        AutoFeedbackItem good = list.get(0);
        // Each item is dated at midnight of its day.
        assertEquals(at(4, 0), good.getDate());
        assertEquals(2, good.getSteadyRisk()); // first day brushed
        assertEquals(0, good.getPeriodicRisk() + good.getTimeRisk() + good.getBalanceRisk() + good.getPartRisk() + good.getTendencyRisk());
        assertEquals(0, good.getTotalRisk());
        assertEquals(2, good.getTotalBrushingTimes());
        // Two brushings of two 90000 ms parts give 2 × 2 × 90000 = 360000 ms and four parts in
        // total.
        assertEquals(360000, good.getTotalBrushingTime());
        assertEquals(4, good.getTotalBrushingPart());
        assertEquals(0, good.getEmergency());

        AutoFeedbackItem bad = list.get(1);
        assertEquals(at(5, 0), bad.getDate());
        // Day 5 must raise every risk; the total of 2 equals the largest single risk, and the
        // emergency flag is set.
        assertEquals(1, bad.getSteadyRisk());
        assertEquals(1, bad.getPeriodicRisk());
        assertEquals(2, bad.getTimeRisk());
        assertEquals(2, bad.getBalanceRisk());
        assertEquals(2, bad.getPartRisk());
        assertEquals(2, bad.getTendencyRisk());
        assertEquals(2, bad.getTotalRisk());
        assertEquals(1, bad.getEmergency());
    }

    @Test
    public void careFeedbackComesFromTheAddedCaregivers() {
        join("care@test.com", null);
        // Bounds of 0 and 0 give nothing before registration, but 2 items afterwards, so they do
        // not exclude the caregiver's items.
        assertEquals(0, nm.getCareFeedbackList("care@test.com", 0L, 0L, grade, type).size());
        // An empty name comes back with ERR_CARE_NOT_EXIST as the last error.
        assertEquals("", nm.findMyCare("care@test.com", grade, type));
        assertEquals(NM.ERR_CARE_NOT_EXIST, nm.getLastErrorCode());

        assertEquals(0, nm.requestCareRegister("care@test.com", "care01", "Seoul 123", grade, type));
        // Registering the same caregiver twice is refused.
        assertEquals(NM.ERR_USER_ALREADY_ADDED, nm.requestCareRegister("care@test.com", "care01", "Seoul 123", grade, type));
        assertEquals("care01", nm.findMyCare("care@test.com", grade, type));

        ArrayList<CareFeedbackItem> list = nm.getCareFeedbackList("care@test.com", 0L, 0L, grade, type);
        assertEquals(0, nm.getLastErrorCode());
        assertEquals(2, list.size());
        assertEquals("Please brush a little longer in the evening.", list.get(0).getContent());
        assertEquals(new GregorianCalendar(2024, 2, 5, 20, 30).getTimeInMillis(), list.get(0).getDate());
        // The first item is dated on day 5, so a window from day 1 to day 4 keeps only the other
        // one.
        assertEquals(1, nm.getCareFeedbackList("care@test.com", at(1, 0), at(4, 0), grade, type).size());
    }

    @Test
    public void bannersComeFromTheDataFile() {
        // Banners need no user, so this test joins none.
        ArrayList<BannerItem> list = nm.getBannerList();
        assertEquals(0, nm.getLastErrorCode());
        assertEquals(2, list.size());
        assertEquals(1, list.get(0).getOrientation());
        assertEquals(2, list.get(1).getOrientation());
        assertEquals("Choose a scenario and brush along with the movie.", list.get(1).getContent());
        assertTrue(list.get(0).getImgUrl().endsWith("/banner_portrait.png"));
    }

    @Test
    public void imageDownloaderPutsTheServedPhotoOnTheView() throws Exception {
        // A 40 by 30 photo is uploaded at join; login then fills DM's image URL, which the
        // downloader fetches.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        join("photo@test.com", photo);
        assertEquals(0, nm.loginUser("photo@test.com", "secret1"));
        String url = DM.getInstance().getUserImgUrl();

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageDownloader.download(url, view, 0, 0);
        // The download result reaches the view through the main looper, so the test waits for it
        // to be posted.
        waitForPost();
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        // The fetched image is cached under USER_IMG_FILE_PATH in a file named by the URL-encoded
        // URL.
        assertTrue(new File(Globals.USER_IMG_FILE_PATH + "/" + URLEncoder.encode(url)).isFile());

        // a list row recycled for another picture meanwhile is left alone
        ImageView row = new ImageView(RuntimeEnvironment.getApplication());
        ImageDownloader.download(url, row, 0, 0);
        // The tag changes after the download starts, so the posted image no longer matches the
        // view and must not be set.
        row.setTag("http://other/picture.jpg");
        waitForPost();
        assertNull(row.getDrawable());
    }

    private static void waitForPost() throws InterruptedException {
        // Waits while nothing is queued on the main looper, up to 250 rounds of 20 ms, then runs
        // what was posted; if nothing arrived, the caller's assertions fail.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
