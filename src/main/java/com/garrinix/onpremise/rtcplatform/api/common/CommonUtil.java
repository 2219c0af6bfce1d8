package com.garrinix.onpremise.rtcplatform.api.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * CommonUtil provides utility methods needed for RTC AP common module
 */
public class CommonUtil{
	
	/**
	 * Method for checking whether the Object is empty or not.
	 * @param obj
	 * @return whether the object is null or empty
	 */
	public static boolean isEmpty(Object obj) {
		// Dispatch is by runtime type. Any other type counts as not empty, including arrays and
		// Sets that are not HashSets.
		if (obj == null) {
			return true;
		} else if (obj instanceof String) {
			return isEmpty((String) obj);
		} else if (obj instanceof Map) {
			return isEmpty((Map<?, ?>) obj);
		} else if (obj instanceof List) {
			return isEmpty((List<?>) obj);
		} else if (obj instanceof HashSet) {
			return isEmpty((HashSet<?>) obj);
		}
		return false;
	}

	/**
	 * Method for checking whether string is empty or not.
	 * @param value
	 * @return whether the string is null or empty
	 */
	public static boolean isEmpty(String value) {
		if (value == null) {
			return true;
		}
		// Because of the trim, a string of only spaces counts as empty.
		value = value.trim();
		return value.isEmpty();
	}
	
	/**
	 * Method for checking whether string is 'null' or empty or null
	 *
	 * @param st String to be checked for 'null' or empty or null
	 * @return the boolean result, which tells whether the string is 'null' or empty or null
	 */
	public static boolean isNull(String st)
	{
		// Unlike isEmpty, this does not trim: " " is not treated as null, but the exact text
		// "null" is.
		return (st == null || st.isEmpty() || st.equals("null")) ;
	}

	/**
	 * Method used to check whether the given Set is null or empty
	 * @param HashSet
	 * @return the boolean result tells whether the Set is null or empty
	 */
	public static <E> boolean isEmpty(Set<E> value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Method used to check whether the given Map is null or empty
	 * @param Map
	 * @return the boolean result tells whether the Map is null or empty
	 */
	public static <K, V> boolean isEmpty(Map<K, V> value) {
		return value == null || value.isEmpty();
	}
	
	/**
	 * Method used to check whether the given List is null or empty
	 * @param List
	 * @return the boolean result tells whether the List is null or empty
	 */
	public static <E> boolean isEmpty(List<E> value) {
		return value == null || value.isEmpty();
	}	
	
	/**
	 * <pre>
	 * The isEmpty(String[]) method that is used to find whether the String[] is empty or not.
	 * </pre>
	 *  
	 * @param value - String[]
	 * @return boolean - whether the parameter is empty or not.
	 */

	public static boolean isEmpty(String[] value) {
		return value == null || value.length == 0;
	}
	
	/**
	 * Get nested object from a static map (or mulitiple nested maps). 
	 * @param map - The map
	 * @param objects List of keys in ascending order of nesting order. Last entry in the list would be the key of the object to be returned.
	 * @return Object if present, else null
	 */
	public static Object getFromNestedMap (Map map, Object... objects) {

		// At least one key is needed. With none, objects[objects.length - 1] throws
		// ArrayIndexOutOfBoundsException.
		Map mapCopy = (Map) DataWraper.clone(map);

		for(int i = 0; i < objects.length - 1; i++) {

			Object o = mapCopy.get(objects[i]);
			// A missing or non-Map value at any intermediate key ends the walk with null.
			if(o instanceof Map) {
				mapCopy = (Map) o;
			} else {
				return null;
			}
		}

		return mapCopy.get( objects[ objects.length - 1 ] ); 
	}
	
	/**
	 * Sets an object to a static map (or multiple nested maps).
	 * Intermediate maps should already exist.
	 * @param map
	 * @param value Object to insert
	 * @param objects List of keys in ascending order of nesting order. Last entry in the list would be the key under which the object would be stored in its map.
	 * @return true on success, else false;
	 */
	public static boolean putInNestedMap( Map map, Object value, Object... objects ) {
		
		// This works on the caller's map itself, so the put is visible through it. Example: keys
		// ("a","b","c") walk to map.a, then map.a.b, and store value under "c" there.
		Map mapCopy = map;
		
		for(int i = 0; i < objects.length - 1; i++) {
			
			Object o = mapCopy.get(objects[i]);
			if(o instanceof Map) {
				mapCopy = (Map) o;
				// Index length - 2 is the last intermediate map. With fewer than two keys the loop
				// never reaches it, so a top-level put is not possible.
				if(i == objects.length - 2) {
					//Last but one object
					//set object
					//make sure Map is fetched by reference and not fetched as a clone
					mapCopy.put(objects[objects.length - 1], value);
					return true;
				}
			}
		}
		// Reached when an intermediate key is missing or not a Map, or when fewer than two keys
		// were given.
		return false;
	}
	
	
	/**
	 * Method given to split list of possible values into StringTokenizer
	 * @param list
	 * @return list value in object from array list type
	 */
	public static ArrayList<String> split(String list) 
	{
		return split(list,",");
	}

	/**
	 *  This method is used to split values based on the separator
	 * @param list
	 * @param separator
	 * @return array list of string
	 */
	public static ArrayList<String> split(String list, String separator) 
	{
		ArrayList<String>sList = new ArrayList<String>();
		if(list==null) 
		{
			return sList;
		}
		// Line breaks become spaces, so values spread over several lines still split. The
		// separator is a set of characters, and empty tokens are skipped. Example: "a, b,,\nc"
		// gives [a, b, c], while "a, ,b" gives [a, "", b].
		list=list.replace('\r', ' ');
		list=list.replace('\n', ' ');
		StringTokenizer st = new StringTokenizer(list,separator);
		while( st.hasMoreTokens() ){
			sList.add(st.nextToken().trim());
		}
		return sList;
	}

	/**
	 * (a != null)? a : b
	 *
	 * @param a the object to be returned, used primary evaluation check
	 * @param b the object to be returned
	 * @return object, which has the non-null value
	 */
	public static Object notNullAorB(Object a, Object b)
	{
		// Returns null only when both arguments are null.
		if(a != null)
			return a;
		else if(b != null)
			return b;
		else
			return null;
	}
	
	/**
	 * method to convert list of objects into list of strings.
	 * @param arrayList of objects type
	 * @return array list - list of string values
	 */
	public static List<String> convertListToStrList(List<?> list) 
	{
		if(list != null) 
		{
			List<String> strArray = new ArrayList<String>(list.size());
			for(int eachIndex = 0; eachIndex < list.size(); eachIndex++)
			{
				// Null elements become the text "null" through getString.
				strArray.add(getString(list.get(eachIndex)));
			}
			return strArray;
		}
		return null;
	}
	
	/**
	 * Method to get String object type cast value from the object type.  
	 * @param object value
	 * @return casted string value from the object type
	 */
	public static String getString(Object obj) 
	{
		if(obj instanceof String) 
		{
			return (String) obj;
		}
		// For null, String.valueOf returns the text "null".
		return String.valueOf(obj);
	}
	
	/**
	 * Method to separate array values to tokens
	 * @param token separator
	 * @param set
	 * @return string value with tokens  
	 */
	public static String join(String token,Set<?> set)
	{
		StringBuilder sb = new StringBuilder();
		if(!isEmpty(set))
		{
			// The separator goes between items only, with none trailing, in the set's iteration
			// order. A null or empty set gives "".
			int i = 0, size = set.size();
			for(Object eachValue : set)
			{
				sb.append(""+eachValue);
				if(i != size-1)
					sb.append(token);
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Method which joins the values in array list into string.
	 * @param separator
	 * @param strarr list
	 * @return string values from the array list
	 */
	public static String join(String separator, ArrayList<?> strarr)
	{
		StringBuffer sb = new StringBuffer();
		// Unlike the Set variant, strarr must not be null. Example: ["a","b","c"] with "-" gives
		// "a-b-c".
		if(!strarr.isEmpty())
		{
			for(int x=0;x<strarr.size()-1;x++)
			{
				sb.append(""+strarr.get(x));
				sb.append(separator);

			}
			sb.append(strarr.get(strarr.size()-1));
		}
		return sb.toString();
	}

}
