package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import com.fenvelor.game.HighScores;

/**
 * The settings record (one row, _id 1) and the local score rows of modes 0 and 1 in SQLite.
 * Callers open() before load/save and close() after.
 */
public class Database {
	private static final int VERSION = 1;
	private static final String SETTINGS = "settings";
	private static final String SCORES = "scores";
	private static final String RECORD_ID = "1";

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public Database(Context context, String name) {
		helper = new SQLiteOpenHelper(context, name, null, VERSION) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE " + SETTINGS + " (_id INTEGER PRIMARY KEY, selected INTEGER,"
						+ " quality INTEGER, best_ratio REAL, level INTEGER, stage INTEGER,"
						+ " combo INTEGER, coins INTEGER, note TEXT, last_date TEXT, image_uri TEXT)");
				d.execSQL("CREATE TABLE " + SCORES + " (mode INTEGER NOT NULL, rank INTEGER NOT NULL,"
						+ " score INTEGER, name TEXT, date TEXT, PRIMARY KEY (mode, rank))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
		db = null;
	}

	/**
	 * Returns null when no settings record is stored.
	 */
	public HighScores load() {
		HighScores s;
		Cursor c = db.query(SETTINGS, null, "_id = ?", new String[] { RECORD_ID }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			s = new HighScores();
			s.selected = c.getInt(c.getColumnIndexOrThrow("selected"));
			s.quality = c.getInt(c.getColumnIndexOrThrow("quality"));
			s.bestRatio = c.getFloat(c.getColumnIndexOrThrow("best_ratio"));
			s.level = c.getInt(c.getColumnIndexOrThrow("level"));
			s.stage = c.getInt(c.getColumnIndexOrThrow("stage"));
			s.combo = c.getInt(c.getColumnIndexOrThrow("combo"));
			s.coins = c.getInt(c.getColumnIndexOrThrow("coins"));
			s.note = c.getString(c.getColumnIndexOrThrow("note"));
			s.lastDate = c.getString(c.getColumnIndexOrThrow("last_date"));
			s.imageUri = c.getString(c.getColumnIndexOrThrow("image_uri"));
		} finally {
			c.close();
		}
		s.clearList(false);
		for (int mode = 0; mode < s.localScores.length; mode++) {
			c = db.query(SCORES, new String[] { "score", "name", "date" }, "mode = ?",
					new String[] { String.valueOf(mode) }, null, null, "rank");
			try {
				while (c.moveToNext()) {
					HighScores.ScoreEntry e = new HighScores.ScoreEntry();
					e.score = c.getInt(0);
					e.name = c.getString(1);
					e.date = c.getString(2);
					s.localScores[mode].add(e);
				}
			} finally {
				c.close();
			}
		}
		// pads each list back to its 5 rows
		s.resetScores(false);
		return s;
	}

	/**
	 * Overwrites the stored record and the local score rows; empty rows are not stored.
	 */
	public void save(HighScores s) {
		db.beginTransaction();
		try {
			ContentValues v = new ContentValues();
			v.put("_id", Integer.parseInt(RECORD_ID));
			v.put("selected", s.selected);
			v.put("quality", s.quality);
			v.put("best_ratio", s.bestRatio);
			v.put("level", s.level);
			v.put("stage", s.stage);
			v.put("combo", s.combo);
			v.put("coins", s.coins);
			v.put("note", s.note);
			v.put("last_date", s.lastDate);
			v.put("image_uri", s.imageUri);
			db.insertWithOnConflict(SETTINGS, null, v, SQLiteDatabase.CONFLICT_REPLACE);

			db.delete(SCORES, null, null);
			for (int mode = 0; mode < s.localScores.length; mode++) {
				ArrayList<HighScores.ScoreEntry> list = s.localScores[mode];
				for (int rank = 0; rank < list.size(); rank++) {
					HighScores.ScoreEntry e = list.get(rank);
					if (e.date == null) {
						continue;
					}
					v = new ContentValues();
					v.put("mode", mode);
					v.put("rank", rank);
					v.put("score", e.score);
					v.put("name", e.name);
					v.put("date", e.date);
					db.insertOrThrow(SCORES, null, v);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
