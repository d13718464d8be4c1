/*
 * Stores LDAP-style attributes as a map from attribute name to a list of raw byte values, with
 * ASCII conversion for string access, and merges another list into this one. merge uses a key
 * attribute to find entries of the other list whose key value is not yet here. appendAttrs then
 * copies the values at that entry's index: it appends to fields named in multiFields and fills
 * single-valued fields only while they are still empty.
 */
package com.telvatra.crypto.impl.gamma94.bin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LdapAttributesList {
	
	/**
	 * Every string read or write goes through this charset.
	 */
	private static final String STRING_CHARSET = "ASCII";
	
	private Map<String, List<byte[]>> valuesMap;

	private String keyAttr;
	
	public LdapAttributesList() {
		this(null);		
	}

	public LdapAttributesList(String keyAttr) {
		valuesMap = new HashMap<String, List<byte[]>>();
		this.keyAttr = keyAttr;
	}
	
	/**
	 * The given map is used directly, not copied, so changes made through either side are shared.
	 */
	public LdapAttributesList(Map<String, List<byte[]>> valuesMap, String keyAttr) {
		this.valuesMap = valuesMap;	
		this.keyAttr = keyAttr;
	}
	
	public String getKeyAttr() {
		return keyAttr;
	}

	public void setKeyAttr(String keyAttr) {
		this.keyAttr = keyAttr;
	}

	public Map<String, List<byte[]>> getMap() {
		return valuesMap;
	}

	public String getString(String fieldName) {
		byte[] data = getSingle(fieldName);
		try {
			return new String(data, STRING_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void setString(String fieldName, String value) {
		byte[] data;
		try {
			data = value.getBytes(STRING_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		setSingle(fieldName, data);
	}

	public String getString(String fieldName, int index) {
		byte[] data = getSingle(fieldName, index);
		try {
			return new String(data, STRING_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Throws unless the field holds exactly one value.
	 */
	public byte[] getSingle(String fieldName) {
		List<byte[]> values = getList(fieldName);
		if (values.size() != 1) {
			throw new IndexOutOfBoundsException("field values count not equal to 1");
		}
		return values.get(0);
	}
	
	/**
	 * Replaces any existing values for the field with a one-element list.
	 */
	public void setSingle(String fieldName, byte[] data) {
		List<byte[]> values = new ArrayList<byte[]>();
		values.add(data);
		setList(fieldName, values);
	}
	
	public byte[] getSingle(String fieldName, int index) {
		List<byte[]> values = getList(fieldName);
		return values.get(index);
	}
	
	public List<byte[]> getList(String fieldName) {
		return valuesMap.get(fieldName);
	}

	/**
	 * Creates and stores an empty list when the field is absent, so callers can append to the
	 * returned live list.
	 */
	public List<byte[]> getListCreating(String fieldName) {
		List<byte[]> res = getList(fieldName);
		if (res == null) {
			res = new ArrayList<byte[]>();
			setList(fieldName, res);
		}
		return res;
	}

	public void setList(String fieldName, List<byte[]> values) {
		valuesMap.put(fieldName, values);
	}
	
	public String getOwner() throws UnsupportedEncodingException {
		return getString("owner");
	}
	
	public void append(String fieldName, byte[] data) {
		List<byte[]> list = getListCreating(fieldName);
		list.add(data);
	}

	public void append(String fieldName, String value) {
		byte[] data;
		try {
			data = value.getBytes(STRING_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		append(fieldName, data);
	}
	
	public void merge(LdapAttributesList appendAttrs, Set<String> multiFields) {
		// The other list's key attribute wins, and this list's key attribute is the fallback.
		String keyAttr = appendAttrs != null ? appendAttrs.keyAttr : null;
		if (keyAttr == null) {
			keyAttr = this.keyAttr;
		}
		merge(appendAttrs, keyAttr, multiFields);		
	}
	
	/**
	 * Example: here cn=[a]; the other list has cn=[a,b], mail=[x,y] with mail in multiFields, and
	 * owner=[o] as a single field. Index 0 is skipped because a exists. Index 1 appends y to mail
	 * and sets owner to o only if owner is empty. cn itself gains b only if cn is in multiFields.
	 */
	public void merge(LdapAttributesList appendAttrs, String keyAttr, Set<String> multiFields) {
		if (appendAttrs != null) {
			List<byte[]> existingKeys = getList(keyAttr);
			List<byte[]> newKeys = appendAttrs.getList(keyAttr);
			for (int i=0; i<newKeys.size(); ++i) {
				byte[] newKey = newKeys.get(i);
				if (!contains(existingKeys, newKey)) {
					appendAttrs(appendAttrs, i, multiFields);
					// existingKeys is the live map list, so keys added by appendAttrs are seen by
					// later checks; if it was null, it is fetched again in case appendAttrs just
					// created it.
					if (existingKeys == null) {
						existingKeys = getList(keyAttr);
					}  
				}
			}
		}
	}
	
	private void appendAttrs(LdapAttributesList appendAttrs, int valueIndex, Set<String> multiFields) {
		for (Map.Entry<String, List<byte[]>> entry : appendAttrs.valuesMap.entrySet()) {
			String fieldName = entry.getKey();
			boolean multiField = multiFields.contains(fieldName);
			List<byte[]> values = entry.getValue();
			if (multiField) {
				if (valueIndex < values.size()) {
					byte[] value = values.get(valueIndex);
					List<byte[]> list = getListCreating(fieldName);
					list.add(value);
				}
			} else {
				// A single-valued field is copied only when the source has exactly one value and
				// the target has none, so existing values are never overwritten.
				if (values.size() == 1) {
					List<byte[]> list = getListCreating(fieldName);
					if (list.size() == 0) {
						list.add(values.get(0));
					}
				}				
			}			
		}		
	}
			
	/**
	 * Compares by array content; a null list contains nothing.
	 */
	private static boolean contains(List<byte[]> list, byte[] searchVal) {
		if (list == null) {
			return false;
		}
		for (byte[] val : list) {
			if (Arrays.equals(val, searchVal)) {
				return true;
			}
		}
		return false;
	}
	
}
