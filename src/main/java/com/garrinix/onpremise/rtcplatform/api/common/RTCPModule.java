package com.garrinix.onpremise.rtcplatform.api.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <b>RTCPModule</b>
 * <p>
 * Represents different types of modules. This refers to a particular service of
 * RTC. Each service has a assigned server token.
 * </p>
 */
public class RTCPModule {

	private static final Logger LOGGER = Logger.getLogger(RTCPModule.class.getName());
	/**
	 * Filled only from the Module constructor, so it holds one entry per constant, keyed by
	 * display name, once Module has been loaded (getModule(String) loads it).
	 */
	private static Map<String, Module> moduleNameMap = new HashMap<String, RTCPModule.Module>();
	
	/**
	 * The explicit number is the bit position used in module codes, independent of Enum.ordinal().
	 * Keep the numbers unique and within 0..30, because the shifts below are done on int.
	 */
	public static enum Module {
		
		AVCALLS(0, "AV Calls", "x-avcalls", "token", "avcalls"),
		PUSHNOTIFICATION(1, "Push Notifications", "x-pns", "token_pns", "pns"),
		WEBNOTIFICATION(2, "Web Notifications", "x-web", "token_web", "wpns"),
		CHAT(3, "Chat", "x-chat", "token_chat", "chat") 
		;

		private String headerName;
		private String moduleName;
		private String keyName;
		private String tokenName;
		
		private int ordinalNumber;

		private Module(int ordinal, String name, String header, String tokenKey, String key) {
			
			this.headerName = header;
			this.moduleName = name;
			this.keyName = key;
			
			this.ordinalNumber = ordinal;
			this.tokenName = tokenKey;
			
			// Registered by display name, e.g. "Chat", so getModule(String) matches display names,
			// not keys like "chat".
			moduleNameMap.put(moduleName, this);
			LOGGER.info("moduleNameMap --> "+moduleNameMap);
		}

		/**
		 * This method is used to get header name.
		 * 
		 * @return HeaderName
		 */
		public String getHeaderName() {
			return headerName;
		}
		
		/**
		 * This method is used to get module name.
		 * 
		 * @return ModuleName
		 */
		public String getModuleName() {
			return moduleName;
		}
		
		/**
		 * This method is used to get key name.
		 * 
		 * @return KeyName
		 */
		public String getKeyName() {
			return keyName;
		}

		/**
		 * This method is used to get token name.
		 * 
		 * @return TokenName
		 */
		public String getTokenName() {
			return tokenName;
		}
		
		public int getOrdinal() {
			return this.ordinalNumber;
		}
	}
	
	/**
	 * Returns null for a null or unknown name.
	 */
	public static Module getModule(String moduleName){
		// The Module constructors fill the map, so Module is loaded before the first look-up.
		Module.values();
		if(moduleNameMap.containsKey(moduleName)){
			return moduleNameMap.get(moduleName);
		}
		return null;
	}

	/**
	 * This method is used to get the module code of the given subscribed
	 * modules.
	 * 
	 * @return SubscribedModuleCode
	 */
	public static long formModuleCode(List<String> subscribedModules) {
		// Each subscribed name sets its bit, e.g. ["AV Calls", "Chat"] gives 1 | 8 = 9. A null or
		// empty list gives 0.
		long moduleCode = 0;

		if (subscribedModules == null || subscribedModules.size() == 0) {
			LOGGER.severe("Subscribed Module list is empty");
		} else {
			try {
				for (String module : subscribedModules) {
					// An unknown name makes getModule return null. The exception is caught below,
					// and only the bits set before it are returned.
					moduleCode |= (1 << getModule(module).getOrdinal());
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while forming module code for modules : "
						+ subscribedModules + ".\n", e);
			}
		}
		return moduleCode;
	}

	/**
	 * This method is used to check whether the module is subscribed or
	 * not.
	 * 
	 * @param moduleCode
	 *            of all subscribed modules
	 * @param module
	 *            to check
	 * @return moduleAccess
	 */
	public static boolean isSubscribedModule(long moduleCode, Module module) {
		// For example, code 9 with CHAT (bit 3): 9 & 8 = 8, so it is subscribed.
		return (moduleCode & (1 << module.getOrdinal())) > 0 ;
	}
    
	
	/**
	 * Maps a bit position back to a display name. Returns null when no module uses that number.
	 */
	public static String getModule(long ordinal) {
		for(Module module : Module.values()) {
			if(module.getOrdinal() == ordinal){
				return module.getModuleName();
			}
		}
		return null;
	}
	
	/**
	 * Matches the short key such as "pns". Returns null for a null or unknown key.
	 */
	public static Module getModuleWithKey(String key) {
		for(Module module : Module.values()) {
			if(module.getKeyName().equals(key)) {
				return module;
			}
		}
		return null;
	}
	
	/**
	 * Inverse of formModuleCode, e.g. 9 gives ["AV Calls", "Chat"] in declaration order. Bits with
	 * no module are ignored.
	 */
	public static List<String> getSubscribedModules(long moduleCode) {
		List<String> modules = new ArrayList<String>();
		try {
			for (Module module : Module.values()) {
				if (isSubscribedModule(moduleCode, module)) {
					modules.add(module.getModuleName());
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting subscribed modules for module code  : "
					+ moduleCode + ".\n", e);
		}
		return modules;	
	}
	
	
	
}
