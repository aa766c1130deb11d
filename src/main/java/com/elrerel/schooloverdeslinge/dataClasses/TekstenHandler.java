/*
 * On the first getObjectByID call, reads a raw JSON array of objects with id, titel and tekst into
 * a SparseArray keyed by id, and serves that and every later lookup from it. The method is
 * synchronized, so the file is read once even when threads race.
 */
package com.elrerel.schooloverdeslinge.dataClasses;

import android.util.SparseArray;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.schooloverdeslinge.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's texts by id, read once from res/raw/teksten.json.
 */
public class TekstenHandler {

	private SparseArray<Teksten> teksten;

	public synchronized BaseObject getObjectByID(int id) {
		if (teksten == null) {
			teksten = laadTeksten();
		}
		// An id not in the file gives null.
		return teksten.get(id);
	}

	private SparseArray<Teksten> laadTeksten() {
		SparseArray<Teksten> geladen = new SparseArray<>();
		try (InputStream in = BaseModel.getContext().getResources().openRawResource(R.raw.teksten)) {
			JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int index = 0; index < array.length(); index++) {
				JSONObject object = array.getJSONObject(index);
				geladen.put(object.getInt("id"), new Teksten(object.getString("titel"), object.getString("tekst")));
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		return geladen;
	}
}
