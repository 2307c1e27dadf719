/*
 * Covers the clothes tab. One test checks the category list's order, filter, hidden menu items and
 * the hiding of unchecked favourites. The other checks size conversion between areas, a choice
 * kept when the screen is reopened, and a size row removed from the data. Spinners deliver their
 * selection only once the looper runs, so every choose is followed by draw. sizes reads the result
 * list as sorted "area size" strings, so row order does not affect the asserts.
 */
package evgeny.converter2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ClothesTest {

	static ClothesMain clothes() throws Exception {
		TabMain main = App.start();
		App.confirm();
		return App.open(ClothesMain.class, App.tabIntent(main, "tabClothes"));
	}

	/** Lets the screen draw, which is when the spinners take their choice. */
	static void draw() {
		// Moving the clock 100 ms also runs tasks posted with a short delay, which idle alone
		// would leave pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** What the spinner shows at the position: an area, or a size. */
	static String shown(Spinner spinner, int i) {
		// Each spinner item is itself a list, and its entry at the same index as the position is
		// the one displayed there.
		ClothesData item = (ClothesData) ((List<?>) spinner.getItemAtPosition(i)).get(i);
		return item instanceof ClothesDataEx ? ((ClothesDataEx) item).GetSize() : item.GetDisplayedValue();
	}

	static void choose(Spinner spinner, String value) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (shown(spinner, i).equals(value)) {
				spinner.setSelection(i);
				draw();
				return;
			}
		}
		throw new AssertionError(value + " not offered");
	}

	static List<String> sizes(Activity view) {
		ListView lv = (ListView) view.findViewById(R.id.resultClothesList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(App.text(row, R.id.lblLeftLabel) + " " + App.text(row, R.id.lblRightLabel));
		}
		// Sorting lets the asserts compare rows without depending on the adapter's order.
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void clothesListFiltersSortsAndHidesUnchecked() throws Exception {
		ClothesMain clothes = clothes();
		ListView lv = clothes.getListView();
		assertEquals(Arrays.asList("Men's Shoes", "Women's Shoes"), App.rows(lv, R.id.txtMainListItem));
		assertEquals(Arrays.asList("Shoes", "Shoes"), App.rows(lv, R.id.txtMainListItemCategoryName));
		TextView mens = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.txtMainListItem);
		// Row 0 is Men's Shoes, and its left drawable is checked by the resource it was made from.
		assertEquals(R.drawable.mens_shoes_32, shadowOf(mens.getCompoundDrawables()[0]).getCreatedFromResId());

		RoboMenu menu = new RoboMenu(clothes);
		clothes.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.mnuFavoritsCategoriesClothesAdd).isVisible());
		assertFalse(menu.findItem(R.id.mnuFavoritsCategoriesAdd).isVisible());
		// The sort item reverses the order to descending.
		clothes.onOptionsItemSelected(menu.findItem(R.id.mnuSortDescAsc));
		assertEquals(Arrays.asList("Women's Shoes", "Men's Shoes"), App.rows(clothes.getListView(), R.id.txtMainListItem));

		((TextView) clothes.findViewById(R.id.listToolTip)).setText("WOM");
		// The filter ignores case: "WOM" keeps only Women's Shoes.
		assertEquals(Arrays.asList("Women's Shoes"), App.rows(clothes.getListView(), R.id.txtMainListItem));
		((TextView) clothes.findViewById(R.id.listToolTip)).setText("");

		clothes.onOptionsItemSelected(menu.findItem(R.id.mnuFavoritsCategoriesClothes));
		// The clothes list is paused before the favourites screen opens; the rows read after
		// App.resume show it reloads the choice.
		App.pause(clothes);
		ViewFavoritesCategoriesClothes fav = App.next(clothes);
		FavouritesTest.uncheck(fav.getListView(), "Men's Shoes");
		App.pause(fav);
		App.resume(clothes);
		assertEquals(Arrays.asList("Women's Shoes"), App.rows(clothes.getListView(), R.id.txtMainListItem));

		clothes.onOptionsItemSelected(menu.findItem(R.id.mnuFavoritsCategoriesClothes));
		App.pause(clothes);
		fav = App.next(clothes);
		FavouritesTest.uncheck(fav.getListView(), "Women's Shoes");
		App.pause(fav);
		App.resume(clothes);
		// With both categories unchecked one row still stays, so the list never becomes empty.
		assertEquals(1, clothes.getListView().getCount());
	}

	@Test
	public void sizeInOneAreaGivesTheSizesAtThatPositionInTheOthers() throws Exception {
		ClothesMain clothes = clothes();
		ConverterViewClothes view = App.tap(clothes, "Men's Shoes");
		draw();
		assertEquals("Men's Shoes Converter", view.getTitle().toString());
		Spinner areas = (Spinner) view.findViewById(R.id.spinnerArea);
		choose(areas, "Europe");
		choose((Spinner) view.findViewById(R.id.spinnerClothesValues), "42");
		// Europe 42 gives UK 8 and USA 9.
		assertEquals(Arrays.asList("UK 8", "USA 9"), sizes(view));
		choose(areas, "USA");
		Spinner values = (Spinner) view.findViewById(R.id.spinnerClothesValues);
		// Changing the area keeps the size position, so the value spinner now shows 9 and the
		// results list Europe 42 and UK 8.
		assertEquals("9", shown(values, values.getSelectedItemPosition()));
		assertEquals(Arrays.asList("Europe 42", "UK 8"), sizes(view));

		App.pause(view);
		// This is a new instance built from the same intent, not a recreate, yet it still shows
		// USA, so the choice is kept outside the instance state.
		ConverterViewClothes again = App.open(ConverterViewClothes.class, view.getIntent());
		draw();
		areas = (Spinner) again.findViewById(R.id.spinnerArea);
		assertEquals("USA", shown(areas, areas.getSelectedItemPosition()));
		assertEquals(Arrays.asList("Europe 42", "UK 8"), sizes(again));

		// Deletes one stored size row directly in the database. The reopened screen must still
		// line sizes up across areas: 12 becomes UK 10, Europe 44 and USA 11.
		ConverterUtil.ConverterDB().execSQL("delete from clothes where clothes_id = 1 and category_id = 10 and size = '11'");
		again = App.open(ConverterViewClothes.class, view.getIntent());
		draw();
		choose((Spinner) again.findViewById(R.id.spinnerClothesValues), "12");
		choose((Spinner) again.findViewById(R.id.spinnerArea), "UK");
		values = (Spinner) again.findViewById(R.id.spinnerClothesValues);
		assertEquals("10", shown(values, values.getSelectedItemPosition()));
		assertEquals(Arrays.asList("Europe 44", "USA 11"), sizes(again));
	}
}
