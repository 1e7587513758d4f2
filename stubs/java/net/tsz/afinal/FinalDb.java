// Stand-in for the afinal ORM's FinalDb, in the modified form this app calls (getUnique, getCount,
// updateColumnById, batchSave, merger/Template, truncateTable, findDbModelListBySQL). It maps the
// annotated model classes to tables of one SQLite database ("afinal.db") through
// android.database.sqlite, creating each table on the first use of its class. Where and order-by
// texts from callers are used as given, their ?s bound to the values given with them; values
// written here are bound as parameters.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;
import net.tsz.afinal.annotation.sqlite.a_2;
import net.tsz.afinal.db.sqlite.DbModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FinalDb {

	private static final String DB_NAME = "afinal.db";

	private static FinalDb instance;

	private final Context context;
	private final SQLiteDatabase db;
	private final HashMap<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

	/** Gives the where text that finds the stored row matching an item, for {@link #merger}. */
	public interface Template {
		String where(Object item);
	}

	private static final class TableInfo {
		String name;
		Field id;
		String idColumn;
		boolean autoId;
		final ArrayList<Field> fields = new ArrayList<Field>();
		final ArrayList<String> columns = new ArrayList<String>();
	}

	private FinalDb(Context context) {
		this.context = context;
		db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	public static synchronized FinalDb create(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app || !instance.db.isOpen()) {
			instance = new FinalDb(app);
		}
		return instance;
	}

	public void save(Object entity) {
		TableInfo t = table(entity.getClass());
		ContentValues values = values(t, entity);
		if (!t.autoId) {
			put(values, t.idColumn, get(t.id, entity));
		}
		long rowId = db.insertOrThrow(t.name, null, values);
		if (t.autoId) {
			set(t.id, entity, Long.valueOf(rowId));
		}
	}

	public void batchSave(List<?> entities) {
		db.beginTransaction();
		try {
			for (int i = 0; i < entities.size(); i++) {
				save(entities.get(i));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Updates the row with the entity's id. */
	public void update(Object entity) {
		TableInfo t = table(entity.getClass());
		db.update(t.name, values(t, entity), t.idColumn + "=?",
				new String[] { String.valueOf(get(t.id, entity)) });
	}

	/** Updates every row matching the where text with the entity's column values (not its id). */
	public void update(Object entity, String where) {
		TableInfo t = table(entity.getClass());
		db.update(t.name, values(t, entity), where, null);
	}

	public void updateColumnById(Class<?> clazz, int id, String column, Object value) {
		TableInfo t = table(clazz);
		ContentValues values = new ContentValues();
		put(values, column, value);
		db.update(t.name, values, t.idColumn + "=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Inserts each item, or updates the stored rows that template.where(item) matches when there
	 * are any.
	 */
	public void merger(Template template, Object[] items) {
		db.beginTransaction();
		try {
			for (int i = 0; i < items.length; i++) {
				String where = template.where(items[i]);
				if (getCount(items[i].getClass(), where) > 0) {
					update(items[i], where);
				} else {
					save(items[i]);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteById(Class<?> clazz, Object id) {
		TableInfo t = table(clazz);
		db.delete(t.name, t.idColumn + "=?", new String[] { String.valueOf(id) });
	}

	/** A null or empty where deletes every row of the class's table; the where's ?s take args. */
	public void deleteByWhere(Class<?> clazz, String where, Object... args) {
		db.delete(table(clazz).name, where, strings(args));
	}

	/** Empties every table of the database. */
	public void truncateTable() {
		ArrayList<String> names = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'android_metadata'", null);
		try {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		db.beginTransaction();
		try {
			for (int i = 0; i < names.size(); i++) {
				db.execSQL("DELETE FROM \"" + names.get(i) + "\"");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public <T> T findById(Object id, Class<T> clazz) {
		TableInfo t = table(clazz);
		List<T> list = read(clazz, db.rawQuery("SELECT * FROM " + t.name + " WHERE " + t.idColumn + "=?",
				new String[] { String.valueOf(id) }), true);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null, null);
	}

	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		return findAllByWhere(clazz, null, orderBy);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		return findAllByWhere(clazz, where, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy, Object... args) {
		String sql = select(clazz, "*", where);
		if (orderBy != null && orderBy.length() > 0) {
			sql += " ORDER BY " + orderBy;
		}
		return read(clazz, db.rawQuery(sql, strings(args)), false);
	}

	private static String[] strings(Object[] args) {
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = String.valueOf(args[i]);
		}
		return values;
	}

	/** The first row matching the where text (which may carry its own limit; its ?s take args), or null. */
	public <T> T getUnique(Class<T> clazz, String where, Object... args) {
		List<T> list = read(clazz, db.rawQuery(select(clazz, "*", where), strings(args)), true);
		return list.isEmpty() ? null : list.get(0);
	}

	public int getCount(Class<?> clazz, String where) {
		Cursor c = db.rawQuery(select(clazz, "COUNT(*)", where), null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** Runs the query after making sure the class's table exists; each row becomes a DbModel. */
	public List<DbModel> findDbModelListBySQL(String sql, Class<?> clazz) {
		table(clazz);
		List<DbModel> list = new ArrayList<DbModel>();
		Cursor c = db.rawQuery(sql, null);
		try {
			while (c.moveToNext()) {
				DbModel model = new DbModel();
				for (int i = 0; i < c.getColumnCount(); i++) {
					switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						model.set(c.getColumnName(i), Long.valueOf(c.getLong(i)));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						model.set(c.getColumnName(i), Double.valueOf(c.getDouble(i)));
						break;
					case Cursor.FIELD_TYPE_NULL:
						model.set(c.getColumnName(i), null);
						break;
					default:
						model.set(c.getColumnName(i), c.getString(i));
					}
				}
				list.add(model);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private String select(Class<?> clazz, String what, String where) {
		String sql = "SELECT " + what + " FROM " + table(clazz).name;
		return where != null && where.length() > 0 ? sql + " WHERE " + where : sql;
	}

	/**
	 * The table of a class, created on its first use. The lock covers only the map, so a thread
	 * inside a transaction never waits on one that waits for the database.
	 */
	private TableInfo table(Class<?> clazz) {
		TableInfo t;
		synchronized (tables) {
			t = tables.get(clazz);
		}
		if (t != null) {
			return t;
		}
		t = new TableInfo();
		Table table = clazz.getAnnotation(Table.class);
		t.name = table != null && table.name().length() > 0 ? table.name() : clazz.getName().replace('.', '_');
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			fields.addAll(0, Arrays.asList(c.getDeclaredFields()));
		}
		for (Field f : fields) {
			if (f.isAnnotationPresent(Id.class)) {
				t.id = f;
			}
		}
		for (Field f : fields) {
			if (t.id == null && (f.getName().equals("id") || f.getName().equals("_id"))) {
				t.id = f;
			}
		}
		if (t.id == null) {
			throw new IllegalStateException(clazz.getName() + " has no id field");
		}
		t.id.setAccessible(true);
		Id id = t.id.getAnnotation(Id.class);
		t.idColumn = id != null && id.column().length() > 0 ? id.column() : t.id.getName();
		Class<?> idType = t.id.getType();
		t.autoId = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.name).append(" (")
				.append(t.idColumn).append(t.autoId ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY");
		for (Field f : fields) {
			String type = sqlType(f.getType());
			if (f == t.id || type == null || Modifier.isStatic(f.getModifiers())
					|| f.isAnnotationPresent(Transient.class) || f.isAnnotationPresent(a_2.class)) {
				continue;
			}
			f.setAccessible(true);
			Property p = f.getAnnotation(Property.class);
			String column = p != null && p.column().length() > 0 ? p.column() : f.getName();
			t.fields.add(f);
			t.columns.add(column);
			sql.append(", ").append(column).append(' ').append(type);
		}
		db.execSQL(sql.append(')').toString());
		synchronized (tables) {
			tables.put(clazz, t);
		}
		return t;
	}

	private static String sqlType(Class<?> type) {
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class || type == Date.class) {
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		if (type == String.class || type == char.class || type == Character.class) {
			return "TEXT";
		}
		return null;
	}

	/** The entity's column values, without its id. */
	private static ContentValues values(TableInfo t, Object entity) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < t.fields.size(); i++) {
			put(values, t.columns.get(i), get(t.fields.get(i), entity));
		}
		return values;
	}

	private static void put(ContentValues values, String column, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof Boolean) {
			values.put(column, ((Boolean) value).booleanValue() ? 1 : 0);
		} else if (value instanceof Date) {
			values.put(column, ((Date) value).getTime());
		} else if (value instanceof Float || value instanceof Double) {
			values.put(column, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			values.put(column, ((Number) value).longValue());
		} else {
			values.put(column, value.toString());
		}
	}

	private static Object get(Field f, Object entity) {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets a field from a column value (Long, Double or String as read here). */
	private static void set(Field f, Object entity, Object value) {
		Class<?> type = f.getType();
		try {
			if (value == null) {
				if (!type.isPrimitive()) {
					f.set(entity, null);
				}
			} else if (type == int.class || type == Integer.class) {
				f.set(entity, Integer.valueOf(((Number) value).intValue()));
			} else if (type == long.class || type == Long.class) {
				f.set(entity, Long.valueOf(((Number) value).longValue()));
			} else if (type == short.class || type == Short.class) {
				f.set(entity, Short.valueOf(((Number) value).shortValue()));
			} else if (type == byte.class || type == Byte.class) {
				f.set(entity, Byte.valueOf(((Number) value).byteValue()));
			} else if (type == boolean.class || type == Boolean.class) {
				f.set(entity, Boolean.valueOf(((Number) value).longValue() != 0));
			} else if (type == Date.class) {
				f.set(entity, new Date(((Number) value).longValue()));
			} else if (type == float.class || type == Float.class) {
				f.set(entity, Float.valueOf(((Number) value).floatValue()));
			} else if (type == double.class || type == Double.class) {
				f.set(entity, Double.valueOf(((Number) value).doubleValue()));
			} else if (type == char.class || type == Character.class) {
				String s = value.toString();
				if (s.length() > 0) {
					f.set(entity, Character.valueOf(s.charAt(0)));
				}
			} else {
				f.set(entity, value.toString());
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (ClassCastException e) {
			// text that SQLite kept as text in a number column (such as "") leaves the field as it was
		}
	}

	/** Builds an entity from each row of the cursor (only the first when firstOnly), then closes it. */
	private <T> List<T> read(Class<T> clazz, Cursor c, boolean firstOnly) {
		TableInfo t = table(clazz);
		List<T> list = new ArrayList<T>();
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (c.moveToNext()) {
				T entity = constructor.newInstance();
				setFromCursor(t.id, t.idColumn, entity, c);
				for (int i = 0; i < t.fields.size(); i++) {
					setFromCursor(t.fields.get(i), t.columns.get(i), entity, c);
				}
				list.add(entity);
				if (firstOnly) {
					break;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	private static void setFromCursor(Field f, String column, Object entity, Cursor c) {
		int i = c.getColumnIndex(column);
		if (i < 0) {
			return;
		}
		Object value;
		switch (c.getType(i)) {
		case Cursor.FIELD_TYPE_NULL:
			value = null;
			break;
		case Cursor.FIELD_TYPE_INTEGER:
			value = Long.valueOf(c.getLong(i));
			break;
		case Cursor.FIELD_TYPE_FLOAT:
			value = Double.valueOf(c.getDouble(i));
			break;
		default:
			value = c.getString(i);
		}
		set(f, entity, value);
	}
}
