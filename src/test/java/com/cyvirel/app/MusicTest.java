/*
 * Exercises the music features end to end: songs are seeded into a stub media provider, the
 * activity is started and the music tab selected. The tests then check list order, the letter side
 * bar, playback and seeking through the background service, and play mode cycling and its storage.
 * They also check control from the media session, media button broadcasts and audio focus loss.
 * openMusic stores the music page and its list in fields that later helpers such as title read, so
 * it must run first. musicService, from the shared base, is the service instance the assertions
 * read.
 */
package com.cyvirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvirel.app.fragment.MusicListFragment;
import com.cyvirel.app.fragment.MusicPlayerFragment;
import com.cyvirel.app.service.MusicBackgroundService;
import com.cyvirel.sort.SideBar;
import com.cyvirel.sort.SongItem;
import com.cyvirel.stubs.SongProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

public class MusicTest extends AppTestBase {
    /**
     * Set by openMusic; null until it runs.
     */
    private View page;
    private ListView list;

    private void openMusic() {
        openMusic(0);
    }

    /**
     * Adds moreSongs filler songs titled Zoo 0, Zoo 1 and so on, then six titled songs and one
     * ringtone. The six cover Latin, Chinese, digit-led and empty titles. Filler ids start at 100,
     * so they stay clear of ids 1 to 7.
     */
    private void addSongs(int moreSongs) {
        for (int i = 0; i < moreSongs; i++) {
            SongProvider.addSong(context, 100 + i, "Zoo " + i, "Zoo", 60000);
        }
        SongProvider.addSong(context, 1, "Yesterday", "Beatles", 120000);
        SongProvider.addSong(context, 2, "小苹果", "Chopsticks", 180000);
        SongProvider.addSong(context, 3, "123 Go", "Kids", 60000);
        SongProvider.addSong(context, 4, "", "Nobody", 60000);
        SongProvider.addSong(context, 5, "Apple", "Fruit", 90000);
        SongProvider.addSong(context, 6, "北京", "City", 100000);
        SongProvider.addRingtone(context, 7, "Alarm");
    }

    /**
     * Songs are seeded before start, so the music page loads them when first shown.
     */
    private void openMusic(int moreSongs) {
        addSongs(moreSongs);
        start(true);
        selectTab("tag.music");
        page = activity.getFragmentAdapter().getCurrentFragment().getView();
        list = (ListView) page.findViewById(R.id.music_list);
    }

    private void pressMediaButton(int keyCode) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        settle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the title from the adapter's item rather than a row view, so it works for rows that
     * are off screen.
     */
    private String title(int position) {
        return ((SongItem) list.getAdapter().getItem(position)).getTitle();
    }

    @Test
    public void songsAreListedByFirstLetterWithOthersLastAndEmptyTitlesLeftOut() {
        // Five of the seven seeded entries are listed; the empty title and the ringtone are left
        // out. Apple comes first, then both Chinese titles, then Yesterday, with the digit-led 123
        // Go last.
        openMusic();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Apple", title(0));
        assertEquals("北京", title(1));
        assertEquals("小苹果", title(2));
        assertEquals("Yesterday", title(3));
        assertEquals("123 Go", title(4));
    }

    @Test
    public void theSideBarJumpsToTheLetter() {
        // Twenty filler songs make the list long enough to scroll. The touch lands in the middle
        // of side bar row 23 (rowHeight times 23.5), whose letter is X. The dialog shows X, and
        // the list scrolls so position 2 is the first visible row.
        openMusic(20);
        SideBar bar = (SideBar) page.findViewById(R.id.sidrbar);
        float rowHeight = (float) bar.getHeight() / SideBar.LETTERS.length;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, rowHeight * 23.5f, 0));
        settle();
        assertEquals("X", ((TextView) page.findViewById(R.id.dialog)).getText().toString());
        assertEquals(2, list.getFirstVisiblePosition());
    }

    @Test
    public void tappingASongPlaysAndMarksItAndTheButtonsDriveTheService() {
        openMusic();
        // Position 3 is Yesterday. Clicking it plays index 3, and a row built for index 3 uses the
        // selected text colour.
        list.performItemClick(list.getChildAt(3), 3, 3);
        settle();
        assertTrue(musicService.isPlaying());
        assertEquals(3, musicService.getCurrentIndex());
        TextView name = (TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.music_name);
        assertEquals(context.getResources().getColor(R.color.music_item_text_color_selected), name.getCurrentTextColor());

        // Next moves from 3 to 4, and two prev clicks move to 2.
        click(page.findViewById(R.id.pause));
        assertFalse(musicService.isPlaying());
        click(page.findViewById(R.id.play));
        assertTrue(musicService.isPlaying());
        click(page.findViewById(R.id.next));
        assertEquals(4, musicService.getCurrentIndex());
        click(page.findViewById(R.id.prev));
        click(page.findViewById(R.id.prev));
        assertEquals(2, musicService.getCurrentIndex());

        SeekBar progress = (SeekBar) page.findViewById(R.id.seekBar);
        // The stop-tracking callback is called by hand after setProgress, as a finished drag would
        // call it. The song at index 2 is 180000 ms long, and the expected position of 90000 is
        // half of that.
        progress.setProgress(5000);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        settle();
        assertEquals(90000, musicService.getCurrentPosition());
    }

    @Test
    public void thePlayModeButtonCyclesTheModesAndTheModeIsKept() {
        openMusic();
        View mode = page.findViewById(R.id.play_model);
        // Each click moves to the next mode in this order. A fifth click wraps back to 12341, and
        // after a restart the stored preference holds 12341.
        int[] order = {12341, 12312, 12123, 11234};
        for (int expected : order) {
            click(mode);
            assertEquals(expected, musicService.getPlayMode());
        }
        click(mode);
        controller.pause().stop().destroy();
        start(true);
        assertEquals(12341, context.getSharedPreferences("playModelSetting", 0).getInt("playModel", 0));

        // before the service is bound, the button and the control broadcasts do nothing
        controller.pause().stop().destroy();
        // With the service unbindable the restarted activity never binds it, and neither the mode
        // click nor the play broadcast starts playback.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, MusicBackgroundService.class));
        start(true);
        selectTab("tag.music");
        click(activity.findViewById(R.id.play_model));
        context.sendBroadcast(new Intent("music.action.play"));
        settle();
        assertFalse(musicService.isPlaying());
    }

    @Test
    public void aSongKeepsPlayingOnOtherTabsWhereTheSessionMediaButtonsAndLostFocusDriveIt() throws Exception {
        openMusic();
        connectLamp();
        // Position 1 is 北京. Changing tabs leaves it playing, and no service connection has been
        // unbound.
        list.performItemClick(list.getChildAt(1), 1, 1);
        settle();
        selectTab("tag.setting.list");
        selectTab("tag.control");
        assertTrue(musicService.isPlaying());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());

        // the system calls the app's media session through its callback binder
        Field session = BTMusicLight.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        Field binder = MediaSession.class.getDeclaredField("mCbStub");
        binder.setAccessible(true);
        ISessionCallback system = (ISessionCallback) binder.get(session.get(activity));
        system.onPause(context.getPackageName(), 0, 0);
        settle();
        assertFalse(musicService.isPlaying());
        system.onPlay(context.getPackageName(), 0, 0);
        settle();
        assertTrue(musicService.isPlaying());
        // resumed, the app's new session takes the place of the old one
        controller.pause().resume();
        system.onPause(context.getPackageName(), 0, 0);
        settle();
        assertTrue(musicService.isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(musicService.isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(musicService.isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(2, musicService.getCurrentIndex());

        AudioManager audio = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Delivering a permanent focus loss to the listener of the last focus request pauses
        // playback.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        settle();
        assertFalse(musicService.isPlaying());

        // Back on the music tab and after a second of idle time, the row for index 2 shows the
        // selected colour, so the list follows a song change made from other tabs.
        selectTab("tag.music");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView name = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.music_name);
        assertEquals(context.getResources().getColor(R.color.music_item_text_color_selected), name.getCurrentTextColor());
    }

    @Test
    public void theMusicListPageOpenedFirstListsTitlesAndArtists() {
        // a new process: the music page has loaded nothing yet
        MusicPlayerFragment.titleColumn = 0;
        MusicPlayerFragment.artistColumn = 0;
        addSongs(0);
        start(true);
        MusicListFragment songs = new MusicListFragment();
        // The list page is added directly, with no music page opened first. It lists the same five
        // songs but puts 123 Go, by Kids, first, while the player page lists it last.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.id_content, songs).commitNow();
        settle();
        ListView rows = (ListView) songs.getView().findViewById(R.id.music_list);
        assertEquals(5, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("123 Go", text(first, R.id.music_name));
        assertEquals("Kids", text(first, R.id.music_artist));
    }
}
