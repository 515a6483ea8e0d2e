/*
 * Builds contact entries for an account from server JSON and formats postal ones for display.
 * fromJSON reads a different set of keys for each Type into the shared value fields.
 * getFullAddress and getSingleLineAddress both join the lines from getAddressLines and differ only
 * in the separator. The setters allow an entry to be edited field by field.
 */
package net.dorrilin.common.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.PLUtil;

import org.json.JSONObject;

/**
 * One way to reach an account: a phone number, an email address or a postal address. Persisted in
 * the DeliveryAddress table, keyed by the server's deliveryAddressID and tied to its account by
 * accountID. value is the number, the email or the first address line; value2 the second line.
 */
@DatabaseTable(tableName = "DeliveryAddress")
public class DeliveryAddress implements Serializable {

	public enum Type {
		PHONE, EMAIL, ADDRESS;

		/**
		 * The constant's position in declaration order: PHONE 0, EMAIL 1, ADDRESS 2. A null type
		 * gives -1.
		 */
		public static int indexOf(Type type) {
			return Arrays.asList(values()).indexOf(type);
		}

		/**
		 * ADDRESS is reached through the default branch, so its labels are the fallback.
		 */
		public String toString(boolean plural) {
			switch (this) {
				case PHONE:
					return plural ? "Phone Numbers" : "Phone Number";
				case EMAIL:
					return plural ? "Email Addresses" : "Email Address";
				default:
					return plural ? "Addresses" : "Address";
			}
		}
	}

	@DatabaseField(columnName = "_id", id = true)
	private Integer id;

	@DatabaseField(columnName = "accountID", foreign = true)
	private Account account;

	@DatabaseField
	private Type type;

	@DatabaseField
	private String value;

	@DatabaseField
	private String value2;

	@DatabaseField
	private String location;

	@DatabaseField
	private String city;

	@DatabaseField
	private String state;

	@DatabaseField
	private String postal;

	@DatabaseField
	private int order;

	@DatabaseField
	private boolean enabled;

	@DatabaseField
	private boolean removeAllowed;

	public DeliveryAddress() {
	}

	/**
	 * The JSON carries the same fields the address form sends: phoneNumber and location for a
	 * PHONE, emailAddress for an EMAIL, addressLine1, addressLine2, city, state and postCode for an
	 * ADDRESS.
	 */
	public static DeliveryAddress fromJSON(JSONObject jAddress, Account account) {
		DeliveryAddress address = new DeliveryAddress();
		address.id = jAddress.optInt("deliveryAddressID");
		address.account = account;
		// valueOf throws IllegalArgumentException when type is absent or is not one of the three
		// names, so such JSON yields no entry.
		address.type = Type.valueOf(jAddress.optString("type"));
		// Fields that belong to the other types stay null; a PHONE entry, for example, has no city
		// or value2.
		switch (address.type) {
			case PHONE:
				address.value = jAddress.optString("phoneNumber");
				address.location = jAddress.optString("location");
				break;
			case EMAIL:
				address.value = jAddress.optString("emailAddress");
				break;
			case ADDRESS:
				address.value = jAddress.optString("addressLine1");
				address.value2 = jAddress.optString("addressLine2");
				address.city = jAddress.optString("city");
				address.state = jAddress.optString("state");
				address.postal = jAddress.optString("postCode");
				break;
		}
		// A missing order gives 0. A missing enabled flag counts as enabled, and a missing
		// removeAllowed as not allowed.
		address.order = jAddress.optInt("order");
		address.enabled = jAddress.optBoolean("enabled", true);
		address.removeAllowed = jAddress.optBoolean("removeAllowed");
		return address;
	}

	/**
	 * The street lines, then "city, state postal", each on its own line.
	 */
	public String getFullAddress() {
		return TextUtils.join("\n", getAddressLines());
	}

	public String getSingleLineAddress() {
		// Uses the same lines as getFullAddress joined with ", ", so an entry with value and city
		// set and state and postal blank gives "value, city".
		return TextUtils.join(", ", getAddressLines());
	}

	private List<String> getAddressLines() {
		List<String> lines = new ArrayList<String>();
		if (PLUtil.validateString(value)) lines.add(value);
		if (PLUtil.validateString(value2)) lines.add(value2);

		// The city line adds ", " before the state and a space before the postal code only when
		// something comes before them; with only state and postal set it reads "state postal".
		String cityLine = PLUtil.validateString(city) ? city : "";
		if (PLUtil.validateString(state)) cityLine += (cityLine.length() > 0 ? ", " : "") + state;
		if (PLUtil.validateString(postal)) cityLine += (cityLine.length() > 0 ? " " : "") + postal;
		// Parts rejected by validateString are skipped, so an entry with no address fields gives
		// an empty list, and both joins then return "".
		if (cityLine.length() > 0) lines.add(cityLine);
		return lines;
	}

	public Integer getId() {
		return id;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostal() {
		return postal;
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}

	public int getOrder() {
		return order;
	}

	public boolean isRemoveAllowed() {
		return removeAllowed;
	}
}
