package com.melvarex.model;

import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;

/**
 * Holds the values describing a statistic event, mostly relative to a content.
 */
public class StatisticTag {

	/** The statistic types. */
	private StatisticType[] statisticTypes;

	/** The flurry message. */
	private String flurryMessage;

	/** The xity message. */
	private String xityMessage;

	/** The xity level 2. */
	private int xityLevel2;

	/** The content name. */
	private String contentName;

	/** The content date. */
	private String contentDate;

	/** The page number. */
	private String pageNumber;

	/** The xiti type. */
	private XitiType xitiType;

	/** The subscription type. */
	private String subscriptionType;

	/** The category name. */
	private String categoryName;

	/** The interactivity name. */
	private String interactivityName;

	/** The interactivity type. */
	private String interactivityType;

	/** The product Id. */
	private String productId;
	
	/** The bundle Id. */
	private String bundleId;
	
	/** The app name. */
	private String appName;
	
	/** The url. */
	private String url;
	
	/** The idPush. */
	private String idPush;
	
	/** FCAD campain name */
	private String fcadCampaignName;
	
	/** FCAD banner name */
	private String fcadBannerName;
	
	/**
	 * Get the statistic types
	 * @return the statistic types
	 */
	public StatisticType[] getStatisticTypes() {
		// Returns the builder's array itself, not a copy. Writes to it are visible to every
		// holder.
		return statisticTypes;
	}

	/**
	 * Gets the flurry message.
	 * 
	 * @return the flurry message
	 */
	public String getFlurryMessage() {
		// Null when the builder never set a Flurry message.
		return flurryMessage;
	}

	/**
	 * Gets the xity message.
	 * 
	 * @return the xity message
	 */
	public String getXityMessage() {
		// Null when the builder never set a XITI message.
		return xityMessage;
	}

	/**
	 * Get the xity level 2 value.
	 * 
	 * @return the xity level 2 value
	 */
	public int getXityLevel2() {
		// 0 when the builder never set it, since an int field defaults to 0.
		return xityLevel2;
	}

	/**
	 * Gets the content name.
	 * 
	 * @return the content name
	 */
	public String getContentName() {
		// Null unless set on the builder. The same holds for every String getter below.
		return contentName;
	}
	
	
	/**
	 * Gets the interactivity type.
	 *
	 * @return the interactivityType
	 */
	public String getInteractivityType() {
		// Null unless set through interactivityType on the builder.
		return interactivityType;
	}

	/**
	 * Gets the page number
	 * 
	 * @return the page number
	 */
	public String getPageNumber() {
		// Kept as a String, so no numeric range is enforced here.
		return pageNumber;
	}
	
	/**
	 * Gets the content date.
	 * 
	 * @return the content date.
	 */
	public String getContentDate() {
		// Stored as given. No date format is checked.
		return contentDate;
	}

	/**
	 * Gets the category name.
	 * 
	 * @return the category name
	 */
	public String getCategoryName() {
		// Null unless set through categoryName on the builder.
		return categoryName;
	}

	/**
	 * Gets the xiti type.
	 * 
	 * @return the xiti type
	 */
	public XitiType getXitiType() {
		// Null unless set through xitiType on the builder.
		return xitiType;
	}

	/**
	 * Gets the interactivity name
	 * 
	 * @return the interactivity name
	 */
	public String getInteractivityName() {
		// Null unless set through interactivityName on the builder.
		return interactivityName;
	}
	
	/**
	 * Gets the bundle id
	 * 
	 * @return the bundle id
	 */
	public String getBundleId() {
		// Null unless set through bundleId on the builder.
		return bundleId;
	}

	/**
	 * Gets the app name
	 * 
	 * @return the app name
	 */
	public String getAppName() {
		// Null unless set through appName on the builder.
		return appName;
	}
	
	/**
	 * Gets the subscription type for xiti use.
	 * 
	 * @return the subscription type.
	 */
	public String getSubscriptionType() {
		// Stored as given. No check against the XITI_*_SUBSCRIBER values is made.
		return subscriptionType;
	}


	/**
	 * Constructor called by builder.
	 * 
	 * @param builder
	 *            parameters prepared for this new instance.
	 */
	private StatisticTag(StatisticTagBuilder builder) {
		// The array reference is shared with the builder, so building twice gives tags that share
		// one array.
		this.statisticTypes = builder.statisticTypes;
		this.flurryMessage = builder.flurryMessage;
		this.xityMessage = builder.xityMessage;
		this.xityLevel2 = builder.xityLevel2;
		this.contentName = builder.contentName;
		this.contentDate = builder.contentDate;
		this.categoryName = builder.categoryName;
		this.pageNumber = builder.pageNumber;
		this.xitiType = builder.xitiType;
		this.interactivityName = builder.interactivityName;
		this.interactivityType = builder.interactivityType;
		this.bundleId = builder.bundleId;
		this.appName = builder.appName;
		// idPush holds the value from whichever of pushId or idPush was called last.
		this.idPush = builder.idPush;
		this.productId = builder.productId;
		this.subscriptionType = builder.subscriptionType;
		this.url = builder.url;
		this.fcadCampaignName = builder.fcadCampaignName;
		this.fcadBannerName = builder.fcadBannerName;
	}

	
	/**
    * Gets URL
    * @return String, the url
    */
    public String getUrl () {
    	// Null unless set through url on the builder.
    	return url;
    }

	/**
	 * Gets the FCAD campaign name
	 * @return the FCAD campaign name
	 */
	public String getFcadCampaignName() {
		// Set through campaignName on the builder.
		return fcadCampaignName;
	}

	/**
	 * Gets the FCAD banner name
	 * @return the FCAD banner name
	 */
	public String getFcadBannerName() {
		// Set through bannerName on the builder.
		return fcadBannerName;
	}

	/**
	 * Gets the push id
	 * @return the push id
	 */
	public String getIdPush() {
		// Null unless pushId or idPush was called on the builder.
		return idPush;
	}

	/**
	 * Gets the product id
	 * @return the product id
	 */
	public String getProductId() {
		// Null unless set through productId on the builder.
		return productId;
	}
	
	/**
     * Builder for StatisticTag instances; every parameter except the statistic types is optional.
     */
    public static class StatisticTagBuilder {
    	
    	/** Statistic type. */
    	private StatisticType[] statisticTypes;

    	/**
		 * Set the statistic type.
		 * 
		 * @param statisticTypes
		 *            types of statistic for this action.
		 */
		public StatisticTagBuilder(StatisticType... statisticTypes) {
			// A caller passing an existing array keeps a live reference to it. Calling with no
			// arguments stores an empty array, not null.
			this.statisticTypes = statisticTypes;
		}
	
		/** The flurry message. */
		private String flurryMessage;
    	
    	/**
    	 * Set the flurry message.
    	 * @param flurryMessage Message to be transmitted to flurry service.
    	 */
    	public StatisticTagBuilder flurryMessage(String flurryMessage) {
			// Every setter returns this, so calls chain. Calling a setter twice keeps the last
			// value.
			this.flurryMessage = flurryMessage;
			return this;
		}
    	
    	/** The xity message. */
    	private String xityMessage;

    	/** Set the xity message.
    	 * @param xityMessage message to be transmitted to xity service. */
    	public StatisticTagBuilder xityMessage(String xityMessage) {
			this.xityMessage = xityMessage;
			return this;
		}
    	
    	/** The xity level2 value. */
    	private int xityLevel2;
    	
    	/** Set the xity level2 value.
    	 * @param xityLevel2 level2 value for xity service. */
    	public StatisticTagBuilder xityLevel2(int xityLevel2) {
			// There is no unset state. Leaving this out gives 0.
			this.xityLevel2 = xityLevel2;
			return this;
		}
	
    	/** The content name. */
		private String contentName;
	    	
		/** Set the contentName.
		 * @param name name of the content. */
		public StatisticTagBuilder contentName(String name) {
			this.contentName = name;
			return this;
		}
    
		/** The content date. */
		private String contentDate;
	    	
		/** Set the contentDate.
		 * @param name content date value. */
		public StatisticTagBuilder contentDate(String name) {
			this.contentDate = name;
			return this;
		}
		
		/** The category name. */
		private String categoryName;
		
		/**
		 * Set the category name
		 * @param name category name.
		 */
		public StatisticTagBuilder categoryName(String name) {
			this.categoryName = name;
			return this;
		}
		
		/**
		 * Shared with idPush. Both pushId and idPush write this field.
		 */
		private String idPush;
		
		/**
		 * Same effect as idPush(String). Either name can be used.
		 */
		public StatisticTagBuilder pushId(String pushId) {
			this.idPush = pushId;
			return this;
		}
	
		/** The page number. */
		private String pageNumber;
		
		/** Set the page number
		 * @param pageNumber value for the page number. */
		public StatisticTagBuilder pageNumber(String pageNumber) {
			this.pageNumber = pageNumber;
			return this;
		}
    
		/** The xiti type. */
		private XitiType xitiType;
	    	
		/** Set the xiti type
		 * @param type xiti type value. */
		public StatisticTagBuilder xitiType(XitiType type) {
			this.xitiType = type;
			return this;
		}
		
		/** The interactivity name. */
		private String interactivityName;
		
		/**
		 * Set the interactivity name
		 * @param name 	interactivity name.
		 */
		public StatisticTagBuilder interactivityName(String name) {
			this.interactivityName = name;
			return this;
		}
		
		/** The interactivity type. */
		private String interactivityType;
		
		/**
		 * Set the interactivity type
		 * @param type  interactivity type.
		 */
		public StatisticTagBuilder interactivityType(String type) {
			this.interactivityType = type;
			return this;
		}
		
		/** The bundle id. */
		private String bundleId;
		
		/**
		 * Set the bundle id
		 * @param id 	bundle id.
		 */
		public StatisticTagBuilder bundleId(String id) {
			this.bundleId = id;
			return this;
		}
		
		/** The app name. */
		private String appName;
		
		/**
		 * Set the app name
		 * @param name 	app name.
		 */
		public StatisticTagBuilder appName(String name) {
			this.appName = name;
			return this;
		}
		
		
		/** The subscription type. */
		private String subscriptionType;
		
		
		/**
		 * Set subscription type
		 * @param paramSubscriptionType subscription type in event action 
		 */
		public StatisticTagBuilder subscriptionType(String paramSubscriptionType) {
			this.subscriptionType = paramSubscriptionType;
			return this;
		}
		
		/**
		 * The product ID
		 */
		private String productId;
		
		/**
		 * No validation. Null clears a previously set value.
		 */
		public StatisticTagBuilder productId(String productId) {
			this.productId = productId;
			return this;
		}
		
		/**
	    * Stores URL
	    */
		private String url;
	    
		/**
		 * Sets URL
		 * 
		 * @param url the url
		 */
		public StatisticTagBuilder url(String url) {
			this.url = url;
			return this;
		}
		/**
	     * FCAD campain name
	     */
		private String fcadCampaignName;
	    
		/**
		 * Set fcadCampaignName
		 * 
		 * @param fcadCampaignName the FCAD campaign name
		 */
		public StatisticTagBuilder campaignName(String fcadCampaignName) {
			this.fcadCampaignName = fcadCampaignName;
			return this;
		}
		
		/**
	     * FCAD banner name
	     */
		private String fcadBannerName;
	    
		/**
		 * Set fcadBannerName
		 * 
		 * @param fcadBannerName the FCAD banner name
		 */
		public StatisticTagBuilder bannerName(String fcadBannerName) {
			this.fcadBannerName = fcadBannerName;
			return this;
		}

		/**
		 * Set the push id
		 * @param idPush push id.
		 */
		public StatisticTagBuilder idPush(String idPush) {
			// Alias of pushId. Whichever is called later wins.
			this.idPush = idPush;
			return this;
		}
		
		/** Create a new tag.
		 * @return a new StatisticTag built from this builder. */
		public StatisticTag build() {
			// Each call makes a new tag from the builder's current state. The builder can be
			// reused and changed afterwards.
			return new StatisticTag(this);
		}

    }

}
