/*
 * Maps rows of the contact table to Contact objects and back through the SQLiteDatabase of the
 * Database passed to the constructor. Each row carries two keys: _id, which is read into the
 * object's id, and id, which is written from and read into its rid. getContact, deleteContact and
 * the existence check in insertContact match on the id column, while updateContact matches on _id.
 * For that reason insertContact passes the found row's _id to updateContact. Read and delete
 * failures are logged and swallowed; update and insert let exceptions through.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ContactDatasource {
	private static String TAG = "ContactDatasource";

	private Database mDatabase;
	/**
	 * Includes _id, which getContentValues never writes, so cursorToObject can fill the object's
	 * id from it.
	 */
	private String[] ALL = {
		"_id", "id", "personal_id", "firstname", "infix", "lastname", "phonenumber", "mobilenumber",
		"last_update", "parent_relation_id", "primary_location_id", "login_user_id", "surveillant_code",
		"notification_code", "status"
	};

	public ContactDatasource(Database db){
		this.mDatabase = db;
	}

	// get all contacts as a list
	public List<Contact> getAllContacts(){

		List<Contact> contacts = new ArrayList<Contact>();

		SQLiteDatabase db = this.mDatabase.getDatabase();

		Cursor cursor = db.query("contact", ALL, null, null, null, null, null);

		try {
			// No count check is needed: on an empty result isAfterLast is already true, so an
			// empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Contact c = cursorToObject(cursor);
				contacts.add(c);
				cursor.moveToNext();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			cursor.close();
		}

		return contacts;
	}

	// deletes all records in contact
	public void deleteAll() {

		SQLiteDatabase db = this.mDatabase.getDatabase();

		try {
			db.delete("contact", null, null);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	// delete a contact with id = contact_id
	public void deleteContact(long contact_id) {

		SQLiteDatabase db = this.mDatabase.getDatabase();

		try {
			// Matches on the id column, which holds the value from getRid, not on _id.
			db.delete("contact", "id= ?", new String[] { Long.toString(contact_id) });
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Leaves out _id, so neither insert nor update sets that column.
	 */
	private ContentValues getContentValues(Contact n) {
		ContentValues values = new ContentValues();

		values.put("id", n.getRid());
		values.put("personal_id",n.getPersonalNumber());
		values.put("firstname", n.getFirstname());
		values.put("infix", n.getInfix());
		values.put("lastname", n.getLastname());
		values.put("phonenumber", n.getPhonenumber());
		values.put("mobilenumber", n.getMobileNumber());
		values.put("last_update", n.getLastUpdate());
		values.put("parent_relation_id", n.getParentRelationId());
		values.put("primary_location_id", n.getPrimaryLocationId());
		values.put("login_user_id", n.getLoginUserId());
		values.put("surveillant_code", n.getSurveillantCode());
		values.put("notification_code", n.getNotificationCode());
		values.put("status", n.getStatus());

		return values;
	}

	// update Contact
	public long updateContact(long itemId, Contact c) {

		ContentValues values = getContentValues(c);

		SQLiteDatabase db = mDatabase.getDatabase();
		// itemId is the _id value, not the rid; returns the number of rows changed.
		return db.update("contact", values, "_id= ?", new String[]{Long.toString(itemId)});
	}

	// insert Contact, or update it if it already exists and checkIfExist is set
	public long insertContact(Contact item, boolean checkIfExist) {

		// Example: a contact with rid 42 stored under _id 5 is updated and 5 is returned, or 0 if
		// the update touched no row; if rid 42 is absent, or the rid is 0 (which getContact
		// rejects), an insert follows.
		if (checkIfExist) {
			Contact cur = getContact(item.getRid());

			if (cur!=null) {
				if (updateContact(cur.getId(), item) > 0) {
					return cur.getId();
				} else {
					return 0;
				}
			}
		}

		ContentValues values = getContentValues(item);
		SQLiteDatabase db = mDatabase.getDatabase();

		// Returns the row id reported by insert.
		long id = db.insert("contact", null, values);
		return id;
	}

	// get a contact object from a cursor
	private Contact cursorToObject(Cursor c) {
		Contact newC = new Contact();

		newC.setId(c.getLong(c.getColumnIndex("_id")));
		newC.setRid(c.getLong(c.getColumnIndex("id")));
		newC.setPersonalNumber(c.getString(c.getColumnIndex("personal_id")));
		newC.setFirstname(c.getString(c.getColumnIndex("firstname")));
		newC.setInfix(c.getString(c.getColumnIndex("infix")));
		newC.setLastname(c.getString(c.getColumnIndex("lastname")));
		newC.setPhonenumber(c.getString(c.getColumnIndex("phonenumber")));
		newC.setMobileNumber(c.getString(c.getColumnIndex("mobilenumber")));
		newC.setLastUpdate(c.getString(c.getColumnIndex("last_update")));
		newC.setParentRelationId(c.getLong(c.getColumnIndex("parent_relation_id")));
		newC.setPrimaryLocationId(c.getLong(c.getColumnIndex("primary_location_id")));
		newC.setLoginUserId(c.getLong(c.getColumnIndex("login_user_id")));
		newC.setSurveillantCode(c.getString(c.getColumnIndex("surveillant_code")));
		newC.setNotificationCode(c.getString(c.getColumnIndex("notification_code")));
		newC.setStatus(c.getLong(c.getColumnIndex("status")));

		return newC;
	}

	// get Contact
	public Contact getContact(long id) {

		Contact contact = null;

		// A zero id counts as no contact and returns null without a query.
		if (id==0) {
			return null;
		}

		SQLiteDatabase db = mDatabase.getDatabase();
		Cursor cursor = db.query("contact", ALL, "id= ?", new String[] { Long.toString(id) }, null, null, null);

		if (cursor != null) {
			try {
				// Only the first matching row is used when several share the id.
				if (cursor.getCount()>0) {
					cursor.moveToFirst();
					contact = cursorToObject(cursor);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				cursor.close();
			}
		}

		return contact;
	}

	// get Contact by login user id
	public Contact getContactByUserId(long id) {

		Contact contact = null;

		if (id==0) {
			return null;
		}

		SQLiteDatabase db = mDatabase.getDatabase();
		// Looks up by login_user_id; if several rows share it, the first one returned is used.
		Cursor cursor = db.query("contact", ALL, "login_user_id= ?", new String[] { Long.toString(id) }, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.getCount()>0) {
					cursor.moveToFirst();
					contact = cursorToObject(cursor);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				cursor.close();
			}
		}

		return contact;
	}
}
