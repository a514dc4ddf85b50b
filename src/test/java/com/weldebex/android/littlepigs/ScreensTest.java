/*
 * Drives the character gallery, character card, information and preview screens under Robolectric
 * and checks what each shows, plays and starts. Screens are compared by the resource id each
 * view's background was created from, and sounds by asking the shadowed SoundPool inside the
 * bottom fragment's sound manager, which is reached by reflection. Gallery clicks are followed by
 * draining the main looper, so posted page changes land before the asserts. The preview test
 * writes JPEGs to external storage, deletes them, then puts a plain file where the directory was
 * to force the failure toast.
 */
package com.weldebex.android.littlepigs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.weldebex.android.littlepigs.Dialog.CharactorDialog;
import com.weldebex.android.littlepigs.Fragment.CharacterFragment;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Reads the id the background drawable was created from through its shadow, so pages are
	 * compared by drawable resource rather than by pixels.
	 */
	private static int drawable(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Walks two private fields by name: m_soundManager, declared on the fragment's direct
	 * superclass, then mSoundPool inside that manager. getDeclaredField throws
	 * NoSuchFieldException if either name or that exact class level changes.
	 */
	private static boolean played(Fragment f, int rawId) throws Exception {
		Field sounds = f.getClass().getSuperclass().getDeclaredField("m_soundManager");
		sounds.setAccessible(true);
		Object manager = sounds.get(f);
		Field pool = manager.getClass().getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(manager)).wasResourcePlayed(rawId);
	}

	/**
	 * Runs the full setup lifecycle and then drains the main looper, so work the activity posts
	 * during setup, such as showing the first page, has run before the caller inspects it.
	 */
	private static CharacterMain gallery() {
		CharacterMain gallery = Robolectric.buildActivity(CharacterMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return gallery;
	}

	/**
	 * Draining the looper after the click lets handler work posted by the click finish before the
	 * next assert.
	 */
	private static void click(CharacterMain gallery, int id) {
		gallery.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theGalleryWalksTheFourCharactersWithTheirSounds() throws Exception {
		CharacterMain gallery = gallery();
		// The fragment in R.id.bottom owns the sound manager that played() inspects; it is fetched
		// once and reused for every page check.
		Fragment bar = gallery.getSupportFragmentManager().findFragmentById(R.id.bottom);
		// Each row pairs the drawable expected on a page with the raw sound expected for it, in
		// page order: three pigs, then the wolf.
		int[][] characters = {{R.drawable.img_01pig, R.raw.pig1}, {R.drawable.img_02pig, R.raw.pig2},
				{R.drawable.img_03pig, R.raw.pig3}, {R.drawable.img_04wolf, R.raw.wolf}};
		// Page 0 is checked as opened and each later page is reached by one Next click. Prev must
		// be GONE only on page 0 and Next only on page 3; at k = 3 the wolf shows with prev
		// VISIBLE and next GONE.
		for (int k = 0; k < 4; k++) {
			if (k > 0) {
				click(gallery, R.id.nextBtn);
			}
			assertEquals(characters[k][0], drawable(gallery.findViewById(R.id.character)));
			assertTrue(played(bar, characters[k][1]));
			assertEquals(k == 0 ? View.GONE : View.VISIBLE, gallery.findViewById(R.id.prevBtn).getVisibility());
			assertEquals(k == 3 ? View.GONE : View.VISIBLE, gallery.findViewById(R.id.nextBtn).getVisibility());
		}
		// Prev from the wolf steps back exactly one page to the third pig; Home then finishes the
		// activity.
		click(gallery, R.id.prevBtn);
		assertEquals(R.drawable.img_03pig, drawable(gallery.findViewById(R.id.character)));
		click(gallery, R.id.homeBtn);
		assertTrue(gallery.isFinishing());

		// A fresh gallery checks that the system back key finishes it as well.
		CharacterMain back = gallery();
		back.onBackPressed();
		assertTrue(back.isFinishing());
	}

	@Test
	public void aRotatedGalleryKeepsItsPageSoundsAndBackButton() throws Exception {
		// The controller is kept so this same activity can later be recreated, as on a rotation.
		ActivityController<CharacterMain> c = Robolectric.buildActivity(CharacterMain.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Two Next clicks from page 0 land on the third pig.
		click(c.get(), R.id.nextBtn);
		click(c.get(), R.id.nextBtn);
		Fragment bar = c.get().getSupportFragmentManager().findFragmentById(R.id.bottom);
		// The sound manager is captured before recreation so it can be compared by identity
		// afterwards.
		Field sounds = CharacterFragment.class.getDeclaredField("m_soundManager");
		sounds.setAccessible(true);
		Object loaded = sounds.get(bar);

		// recreate() runs the configuration-change path; the third pig must stay shown, the
		// fragment reference taken before must still hold the same sound manager object, and Prev
		// must remain visible and step back to the second pig.
		CharacterMain rotated = c.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.img_03pig, drawable(rotated.findViewById(R.id.character)));
		assertSame(loaded, sounds.get(bar));
		assertEquals(View.VISIBLE, rotated.findViewById(R.id.prevBtn).getVisibility());
		click(rotated, R.id.prevBtn);
		assertEquals(R.drawable.img_02pig, drawable(rotated.findViewById(R.id.character)));
	}

	@Test
	public void theGalleryHasNoPageBeforeTheFirstPigOrAfterTheWolf() {
		CharacterMain gallery = gallery();
		click(gallery, R.id.prevBtn);
		assertEquals(R.drawable.img_01pig, drawable(gallery.findViewById(R.id.character)));
		// Five clicks from page 0: three reach the wolf and the last two must change nothing.
		for (int k = 0; k < 5; k++) {
			click(gallery, R.id.nextBtn);
		}
		assertEquals(R.drawable.img_04wolf, drawable(gallery.findViewById(R.id.character)));
	}

	@Test
	public void theCardShowsTheCharacterOfItsType() {
		// A null type and pig1 both expect the same image, so an absent type falls back to the
		// first pig's card; each index of types pairs with the same index of images.
		String[] types = {null, "pig1", "pig2", "pig3", "wolf"};
		int[] images = {R.drawable.img_character_1p, R.drawable.img_character_1p, R.drawable.img_character_12p,
				R.drawable.img_character_14p, R.drawable.img_character_4p};
		for (int k = 0; k < types.length; k++) {
			Intent i = new Intent().putExtra("type", types[k]);
			CharactorDialog card = Robolectric.buildActivity(CharactorDialog.class, i).setup().get();
			assertEquals(images[k], drawable(card.findViewById(R.id.characterImg)));
			// The close button must finish each card.
			card.findViewById(R.id.closeBtn).performClick();
			assertTrue(card.isFinishing());
		}
	}

	@Test
	public void informationTabsShowOneGroupAndTheMailButtonsWriteMail() {
		Information info = Robolectric.buildActivity(Information.class).setup().get();
		int[] tabs = {R.id.helpBtn, R.id.oinkBtn, R.id.handBtn};
		int[] groups = {R.id.helpGroup, R.id.oinkGroup, R.id.handGroup};
		// -1 means no click: the opening state must already select the help tab; then oink, hand
		// and help again are clicked in turn.
		for (int shown : new int[] {-1, 1, 2, 0}) {
			if (shown >= 0) {
				info.findViewById(tabs[shown]).performClick();
			}
			for (int k = 0; k < 3; k++) {
				// Math.max maps -1 to index 0, so in each round exactly one tab is selected and
				// only its group is VISIBLE, the other two GONE.
				boolean on = k == Math.max(shown, 0);
				assertEquals(on, info.findViewById(tabs[k]).isSelected());
				assertEquals(on ? View.VISIBLE : View.GONE, info.findViewById(groups[k]).getVisibility());
			}
		}
		// The request button must start an ACTION_SENDTO with a mailto URI and a fixed subject;
		// the bug button's subject embeds the device model.
		info.findViewById(R.id.reqBtn).performClick();
		Intent request = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, request.getAction());
		assertEquals("mailto", request.getData().getScheme());
		assertEquals("[Dev Request]", request.getStringExtra(Intent.EXTRA_SUBJECT));
		info.findViewById(R.id.bugBtn).performClick();
		Intent bug = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, bug.getAction());
		assertEquals("[Bug Report | littlepigs | " + android.os.Build.MODEL + "]", bug.getStringExtra(Intent.EXTRA_SUBJECT));

		// checkActivities(true) makes the shadow application throw when no activity resolves a
		// started intent, as with no mail app; both buttons must then be handled without leaving
		// the screen.
		shadowOf(info.getApplication()).checkActivities(true);
		info.findViewById(R.id.reqBtn).performClick();
		info.findViewById(R.id.bugBtn).performClick();
		assertFalse(info.isFinishing());
	}

	@Test
	public void previewShowsItsPagesAndDownloadsEachAsAJpeg() throws Exception {
		Preview preview = Robolectric.buildActivity(Preview.class).setup().get();
		// imgBtn hides the main preview and shows the pager, which must hold four pages.
		preview.findViewById(R.id.imgBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, preview.findViewById(R.id.main_preview).getVisibility());
		ViewPager pager = (ViewPager) preview.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(4, pager.getAdapter().getCount());

		// Downloads are expected under Oink/LittlePigs in the external storage directory, named by
		// page index.
		File dir = new File(Environment.getExternalStorageDirectory(), "Oink/LittlePigs");
		// setCurrentItem without smooth scrolling plus an idle lays out the page and its
		// neighbours; every attached child's download button is clicked, so a file may be written
		// more than once, and each round must end with the success toast.
		for (int page = 0; page < 4; page++) {
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (int c = 0; c < pager.getChildCount(); c++) {
				pager.getChildAt(c).findViewById(R.id.downBtn).performClick();
			}
			assertEquals("Download completed.", ShadowToast.getTextOfLatestToast());
		}
		// Each page n must have produced n.jpg that starts with the JPEG start-of-image bytes and
		// decodes to 320 by 200.
		for (int n = 0; n < 4; n++) {
			File jpeg = new File(dir, n + ".jpg");
			FileInputStream in = new FileInputStream(jpeg);
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
			in.close();
			// inJustDecodeBounds reads only the header dimensions into outWidth and outHeight,
			// without decoding pixels.
			BitmapFactory.Options size = new BitmapFactory.Options();
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(jpeg.getPath(), size);
			assertEquals(320, size.outWidth);
			assertEquals(200, size.outHeight);
		}
		// After the files and directory are removed, a regular file at the directory's path keeps
		// the next save from creating it, which must show the failure toast.
		for (File jpeg : dir.listFiles()) {
			jpeg.delete();
		}
		dir.delete();
		dir.createNewFile();
		pager.getChildAt(0).findViewById(R.id.downBtn).performClick();
		assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
		// Home must finish the preview.
		preview.findViewById(R.id.homeBtn).performClick();
		assertTrue(preview.isFinishing());
	}
}
