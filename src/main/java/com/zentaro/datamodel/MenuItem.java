/*
 * MenuItem is a node in a menu tree built from ContentObject records. parseObject fills a node and
 * registers its icon path with ResourceHelper under getResourceId(). addChild links parent and
 * child, sortChilds orders the children by section and then by position, and toList flattens the
 * tree into active entries filtered by login state and type.
 */
package com.zentaro.datamodel;

import com.zentaro.main.ResourceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;

public class MenuItem {

	/**
	 * STATE values come from the boolean "logged" field. TYPE_ALL is used only as a wildcard type
	 * filter in addToList.
	 */
	public static final int STATE_LOGGED = 1;
	public static final int STATE_NOT_LOGGED = 0;
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SECTION = 1;
	public static final int TYPE_ALL = -1;

	public static MenuItem parseObject(ContentObject entity, boolean forceUpdate) throws JSONException {
		MenuItem object = new MenuItem();

		// The ContentObject getters can throw JSONException, which is passed on to the caller.
		object.setKey(entity.getString("key"));
		object.setI18n(entity.getString("i18n"));
		object.setPosition(entity.getDouble("position"));
		object.setSection(entity.getString("section"));
		if (entity.has("parameter")) {
			object.setParameter(entity.getString("parameter"));
		}
		if (entity.getBoolean("logged")) {
			object.setState(STATE_LOGGED);
		} else {
			object.setState(STATE_NOT_LOGGED);
		}
		object.setActive(entity.getBoolean("active"));
		// Any type other than "item" becomes TYPE_SECTION.
		if ("item".equals(entity.getString("type"))) {
			object.setType(TYPE_ITEM);
		} else {
			object.setType(TYPE_SECTION);
		}
		object.setCreateDate(entity.getDate("createdAt"));
		object.setUpdateDate(entity.getDate("updatedAt"));

		// Key and state must be set before this point because getResourceId caches its result. For
		// example, key "home" with state 1 gives "home_1".
		if( forceUpdate ){
			ResourceHelper.singleton().putResourcePath(object.getResourceId(), entity.getPathOrURL("icon"));
		}else{
			ResourceHelper.singleton().updateResourceUrl(object.getResourceId(), entity.getPathOrURL("icon"));
		}
		
		return object;
	}

	/**
	 * Built once on first use. Later calls to setKey or setState do not change it.
	 */
	private String resourceId = null;

	private boolean active;
	private Date createDate;
	private String i18n;
	private String key;
	public String parameter;
	private double position;
	private String section;
	private int state;
	private int type;
	private Date updateDate;
	private ArrayList<MenuItem> childs;

	private MenuItem parent;

	public MenuItem() {
		childs = new ArrayList<MenuItem>();
	}

	public void addChild(MenuItem object) {
		childs.add(object);
		object.setParent(this);
	}

	/**
	 * A node adds itself only when shouldProcess is true, its type passes the filter and it is
	 * active. Its children are still visited when it is inactive. A child is visited when this
	 * node is a section or when the child's state equals the requested state, so children of a
	 * section are visited whatever their state.
	 */
	public void addToList(ArrayList<MenuItem> menuItens, int state, boolean shouldProcess, int typeFilter) {
		if (shouldProcess) {
			if ((typeFilter == TYPE_ALL || typeFilter == getType()) && isActive()) {
				menuItens.add(this);
			}
		}
		for (int x = 0; x < getChildCount(); x++) {
			if (getType() == TYPE_SECTION || getChild(x).getState() == state) {
				getChild(x).addToList(menuItens, state, true, typeFilter);
			}
		}
	}

	public MenuItem getChild(int position) {
		return childs.get(position);
	}

	public int getChildCount() {
		return childs != null ? childs.size() : 0;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public String getI18n() {
		return i18n;
	}

	public String getKey() {
		return key;
	}

	public String getParameter() {
		return parameter;
	}

	public MenuItem getParent() {
		return parent;
	}

	public double getPosition() {
		return position;
	}

	public String getResourceId() {
		if (resourceId == null) {
			resourceId = key + "_" + Integer.toString(state);
		}
		return resourceId;
	}

	public String getSection() {
		return section;
	}

	public int getState() {
		return state;
	}

	public int getType() {
		return type;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setI18n(String i18n) {
		this.i18n = i18n;
	}

	public void setKey(String key) {
		// Stores the key without surrounding spaces, so " home " becomes "home". null stays null.
		this.key = key != null ? key.trim() : key;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public void setParent(MenuItem parent) {
		this.parent = parent;
	}

	public void setPosition(double position) {
		this.position = position;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	/**
	 * Compares section names first and positions second. Every child must have a non-null section,
	 * because compareTo is called on it.
	 */
	public void sortChilds() {
		Collections.sort(childs, new Comparator<MenuItem>() {
			@Override
			public int compare(MenuItem lhs, MenuItem rhs) {
				int compare = lhs.getSection().compareTo(rhs.getSection());
				if (compare == 0) {
					return Double.compare(lhs.getPosition(), rhs.getPosition());
				}
				return compare;
			}
		});
	}

	/**
	 * The root is never in the list, because shouldProcess starts as false. Only TYPE_ITEM nodes
	 * are added, in child order, so call sortChilds first if the output must be sorted.
	 */
	public ArrayList<MenuItem> toList(int state) {

		ArrayList<MenuItem> menuItens = new ArrayList<MenuItem>();

		addToList(menuItens, state, false, TYPE_ITEM);

		return menuItens;
	}

	@Override
	public String toString() {
		// Falls back to Object.toString when the key is null.
		return getKey() != null ? getKey() : super.toString();
	}
}
