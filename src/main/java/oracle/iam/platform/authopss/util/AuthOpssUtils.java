/*
 * Static helpers for authorization policy code. They turn caller paging and sorting maps
 * (SORTEDBY, SORTORDER, STARTROW, ENDROW) into EclipseLink query settings, SQL substitution values
 * or positional query arguments. They fill in or rewrite EntityPublication lists through external
 * entity resolvers, which exist only when the LDAP data provider is active. They map new admin
 * role names to legacy role names and grant or revoke those through a RoleManagerProvider plugin.
 * Shared state is the lazily cached Top organization id and the legacy role map, which is filled
 * once when the class loads.
 */
package oracle.iam.platform.authopss.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import oracle.iam.platform.Platform;
import oracle.iam.platform.authopss.api.IDependentDataProvider;
import oracle.iam.platform.authopss.api.PolicyConstants;
import oracle.iam.platform.authopss.impl.AuthOpssLogger;
import oracle.iam.platform.authopss.resources.LRB;
import oracle.iam.platform.authopss.spi.RoleManagerProvider;
import oracle.iam.platform.authopss.vo.AdminRole;
import oracle.iam.platform.authopss.vo.AdminRoleMembership;
import oracle.iam.platform.authopss.vo.BasicExternalEntity;
import oracle.iam.platform.authopss.vo.EntityPublication;
import oracle.iam.platform.authopss.vo.RolePublication;
import oracle.iam.platform.context.ContextManager;
import oracle.iam.platform.entitymgr.spi.entity.Searchable;
import oracle.iam.platform.pluginframework.PluginFramework;
import oracle.iam.platform.utils.OIMEnv;
import oracle.iam.platform.utils.SuperRuntimeException;
import oracle.iam.platform.utils.entityresolver.IExternalEntity;
import oracle.iam.platform.utils.entityresolver.IExternalEntityResolver;

import org.eclipse.persistence.queries.DirectReadQuery;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.Session;

public class AuthOpssUtils {
	/**
	 * Page size used when ENDROW is absent or not past the start row.
	 */
	public static final int DEFAULT_FETCH_SIZE=100;
	/**
	 * Set only after a lookup returns a row; while it stays null, getTopOrgId queries again on
	 * every call.
	 */
	private static Long TOP_ORG_ID=null;
	public static final String TOP_ORG_NAME="Top";
	private static final String APP_INSTANCE_DEPENDENT_DATA_PROVIDER="oracle.iam.provisioning.plugins.AppInstanceDependentDataProvider";

	private static final String ROLE_MANAGER_PROVIDER="oracle.iam.platform.authopss.spi.RoleManagerProvider";
	private static final String ROLE_MANAGER_PROVIDER_IMPL="oracle.iam.identity.rolemgmt.impl.RoleManagerProviderImpl";

	 public enum SortOrder {
			 ASCENDING, DESCENDING;
			 
	 }
		
	/**
	 * All three keys point to one and the same list instance, and getLegacyRoleNameForNewRole
	 * hands that instance out directly, so a caller that changes a returned list changes it for
	 * every key.
	 */
	private static final Map<String, List<String>> NEW_TO_LEGACY_ROLE_MAP=new HashMap<String, 
	                                                           List<String>>();
													
		static {
			// Legacy roles that accompany each of the new admin roles below.
			List<String> legacyRoles=new ArrayList<String>();
			legacyRoles.add("SYSTEM ADMINISTRATORS");
			legacyRoles.add("ADMINISTRATORS");
			NEW_TO_LEGACY_ROLE_MAP.put(PolicyConstants.AdminRole.SYSTEM_ADMINISTRATOR.getAdminRoleName(), legacyRoles);
			NEW_TO_LEGACY_ROLE_MAP.put(PolicyConstants.AdminRole.SYSTEM_CONFIGURATOR.getAdminRoleName(), legacyRoles);
			NEW_TO_LEGACY_ROLE_MAP.put(PolicyConstants.AdminRole.CERTIFICATION_ADMINISTRATOR.getAdminRoleName(), legacyRoles);
		}
		
		/**
		 * Gives whether or not the string represents a valid integer. 
		 * @param numberAsString String
		 * @return boolean true if valid integer
		 */
		public static boolean isValidInteger(String numberAsString) {
			// Any exception counts as not a number, including a null argument, since parseInt
			// rejects null; "-5" gives true, "12a" and "" give false.
			boolean isNumber=true;
			
			try {
				Integer.parseInt(numberAsString);
			} catch(Exception e) {
				isNumber=false;
			}
			return isNumber;
		}
		
		/**
		 * Applies the sort and pagination settings found in paramsMap to the
		 * passed query. The query is returned unchanged if paramsMap is null or
		 * empty.
		 * 
		 * @param query
		 * @param paramsMap
		 * @return the query
		 */
	public static ReadAllQuery massageQueryWithAdditionalParams(ReadAllQuery query, Map<String, Object> paramsMap) {
		if(paramsMap==null || paramsMap.isEmpty()) {
			return query;
		}
		
		// SORTEDBY must hold a String; any other non-null type throws ClassCastException here.
		String sortColumn=(String)paramsMap.get("SORTEDBY");
		SortOrder sortOrder=getSortOrder(paramsMap.get("SORTORDER"));
		// getSortOrder returns null only for unrecognised value types, which fall back to
		// ascending here.
		sortOrder=(sortOrder==null)?SortOrder.ASCENDING:sortOrder;
		if(sortColumn!=null) {
			if(sortOrder==SortOrder.DESCENDING) {
				query.addDescendingOrdering(sortColumn);
			}
			else {
				query.addAscendingOrdering(sortColumn);
			}
		}		
		
		// STARTROW is taken as 1-based and turned into a 0-based first result; with no STARTROW
		// the start is 0 and stays 0.
		int startRow=getAsInteger(paramsMap.get("STARTROW"), 0);
		int endRow=getAsInteger(paramsMap.get("ENDROW"), DEFAULT_FETCH_SIZE);
		if(startRow>0) {
				startRow--;
			}
			// Max rows receives endRow itself, not endRow minus startRow. For example, STARTROW 11
			// and ENDROW 20 give first result 10 and max rows 20.
			query.setFirstResult(startRow);
		// The check uses the already decremented start. STARTROW 5 with ENDROW 5 gives 5 - 4 > 0,
		// so max rows is 5. STARTROW 30 with ENDROW 10 logs a warning and sets max rows to 29 +
		// 100 = 129.
		if((endRow-startRow)>0) {
			query.setMaxRows(endRow);
		} else {
			AuthOpssLogger.LOGGER.warning(LRB.DEFAULT.getString(
								"IAM-1011030",
								startRow, endRow, DEFAULT_FETCH_SIZE));
			query.setMaxRows(startRow+DEFAULT_FETCH_SIZE);
		}
		
		return query;
	}
	
		/**
		 * Builds a one-entry map whose value fills the db_sortcol_name_with_order placeholder. It
		 * holds either a mapped column followed by "asc" or "desc", or "1" when SORTEDBY is absent
		 * or has no column mapping. A null or empty paramsMap yields "1".
		 */
		public static Map<String, String> getSqlParamsToBeReplaced(Map<String, Object> paramsMap) {
			if(paramsMap==null || paramsMap.isEmpty()) {
				paramsMap= new HashMap<String, Object>();
			}
			
			Map sqlParamsToBeReplaced=new HashMap<String, String>();
			String sortColumn=(String)paramsMap.get("SORTEDBY");
			if(sortColumn!=null) {
				// The logical name is lowercased before lookup, and a name with no mapping comes
				// back null, which leads to "1" below.
				sortColumn=CustomQueryHelper.getAdminRoleLogicalToDbMapping(sortColumn.toLowerCase());
				String sortOrder="asc";
				SortOrder sortOrderType=getSortOrder(paramsMap.get("SORTORDER"));
				sortOrderType=(sortOrderType==null)?SortOrder.ASCENDING:sortOrderType;
				if(sortColumn!=null) {
					if(sortOrderType==SortOrder.DESCENDING) {
						sortOrder="desc";
					}
					else {
						sortOrder="asc";
					}
				}		
				// With a mapped column c and SORTORDER DESCENDING the value is "c desc"; any other
				// recognised or missing order gives "c asc".
				String orderByParamValue = (sortColumn!=null)?sortColumn+" "+sortOrder:"1";
				sqlParamsToBeReplaced.put("db_sortcol_name_with_order",orderByParamValue);
			} else {
				sqlParamsToBeReplaced.put("db_sortcol_name_with_order", "1");
			}
				
	
	
			return sqlParamsToBeReplaced;
		}
		
		/**
		 * Indicates that while creating the list for arguments, first one has 
		 * to be the user. Then, followed by pagination params.
		 * @param paramsMap
		 * @param userId
		 * @return the query arguments
		 */
		public static List getArgsForAdminRolesQuery(Map<String, Object> paramsMap,String userId) {
			List<Object> paramsToBeAddedToQuery = new ArrayList<Object>();
			// The user id must be the first positional argument, followed by the start row and end
			// row from getPaginationParams.
			paramsToBeAddedToQuery.add(userId);
			if(paramsMap==null) {
				paramsMap= new HashMap<String, Object>();
			}
			paramsToBeAddedToQuery.addAll(getPaginationParams(paramsMap));
			return paramsToBeAddedToQuery;
		}
	
	/**
	 * Unlike massageQueryWithAdditionalParams, the start defaults to 1 and is not decremented, and
	 * the end must be strictly greater than the start. No params give [1, 100]; STARTROW 1 with
	 * ENDROW 1 gives [1, 101]; STARTROW 40 with ENDROW 20 gives [40, 140].
	 */
	public static List getPaginationParams(Map<String, Object> paramsMap) {
		if(paramsMap==null) {
			paramsMap= new HashMap<String, Object>();
		}
		List<Integer> paginationList= new ArrayList<Integer>();
		int startRow=getAsInteger(paramsMap.get("STARTROW"), 1);
		int endRow=getAsInteger(paramsMap.get("ENDROW"), DEFAULT_FETCH_SIZE);

		paginationList.add(startRow);
		if((endRow-startRow)>0) {
			paginationList.add(endRow);
		} else {
			paginationList.add(startRow+DEFAULT_FETCH_SIZE);
		}
		return paginationList;
	}
	
	
	/**
	 * Null maps to ascending, and a Searchable.SortOrder other than ASCENDING maps to descending.
	 * Any other type, such as a String "DESC", returns null, which callers replace with ascending.
	 */
	private static SortOrder getSortOrder(Object object) {
		if(object==null) {
			return SortOrder.ASCENDING;
		}
		
		if(object instanceof SortOrder) {
			return (SortOrder)object;
		}
		
		if(object instanceof Searchable.SortOrder) {
			Searchable.SortOrder emSortOrder= (Searchable.SortOrder)object;
			if(emSortOrder==Searchable.SortOrder.ASCENDING) {
				return SortOrder.ASCENDING;
			}
			//else, it is treated as descending.
			return SortOrder.DESCENDING;
		}
		return null;
		
	}

	/**
	 * An Integer is returned as is. A Long is narrowed with intValue, so values outside the int
	 * range keep only their low 32 bits. A non-numeric String and any other type, such as Double,
	 * give the default.
	 */
	private static int getAsInteger(Object object, int defaultValue) {
		if(object==null) {
			return defaultValue;
		}
		if(object instanceof Integer) {
			return ((Integer)object).intValue();
		}
		if(object instanceof Long) {
			return ((Long)object).intValue();
		}
		if(object instanceof String) {
			String valAsString=(String)object;
			return (AuthOpssUtils.isValidInteger(valAsString))?
					Integer.valueOf(valAsString).intValue():
					defaultValue;
		}
		return defaultValue;
	}
	
	/**
	 * Reads the key of the ACT row named Top and caches it from the first returned row.
	 * longValueExact throws ArithmeticException if that key has a fraction or does not fit in a
	 * long. An empty result returns null without caching.
	 */
	public static Long getTopOrgId() {
		if(TOP_ORG_ID!=null) {
			return TOP_ORG_ID;
		}
		
		Session session = Platform.getToplinkSession();
		DirectReadQuery query= new DirectReadQuery();
		query.setSQLString("SELECT a.ACT_KEY FROM ACT a "+
				   "WHERE a.ACT_NAME='Top'");
		Vector<BigDecimal> returnedIds=(Vector)session.executeQuery(query);

		if(returnedIds.size()>0) {
			TOP_ORG_ID=returnedIds.firstElement().longValueExact();
		}
		return TOP_ORG_ID;
	}
	
	public static boolean areEqual(Object obj1, Object obj2, boolean nullAsEqual) {
		// With nullAsEqual false, any null argument gives false, even two nulls.
		if((obj1==null || obj2==null) && !nullAsEqual) {
			return false;
		}
		
		if(obj1 == obj2) {return true;}
		
		// Reached with nullAsEqual true. Two nulls already returned true above; null against "x"
		// returns false here.
		return (obj1!=null)?obj1.equals(obj2):false;
	}
	
	/**
	 * Passes the list to each non-null resolver according to its entity type. Only ROLE resolvers
	 * change anything; the others are just logged. Entries are changed in place and the same list
	 * instance is returned, including when a null or empty argument makes this a no-op.
	 */
	public static List<EntityPublication> enrich(List<EntityPublication> publications, 
			List<IExternalEntityResolver> extEntityResolvers) {
		
		if(publications==null || extEntityResolvers==null || publications.isEmpty() || extEntityResolvers.isEmpty()) {
		     return publications;  	
		} 
		
		for(IExternalEntityResolver extEntityResolver:extEntityResolvers) {
			if(extEntityResolver==null) {
				continue;
			}
			
			switch(extEntityResolver.getExternalEntityType()) {
				case ROLE:
					enrichRoleDetails(publications, extEntityResolver);
					break;
				default:
					AuthOpssLogger.LOGGER.info(LRB.DEFAULT.getString("IAM-1011031",
									extEntityResolver.getExternalEntityType().toString()));
			}
		}
		return publications;

 	}
	
	private static void enrichRoleDetails(List<EntityPublication> publications, IExternalEntityResolver extEntityResolver) {
		// Only the first element is checked. Every later ROLE entry that the resolver matches is
		// still cast to RolePublication.
		if(!(publications.get(0) instanceof RolePublication)) {
			AuthOpssLogger.LOGGER.info(LRB.DEFAULT.getString("IAM-1011032",
					publications.get(0).getClass().getName()));
			return;
		}
		// Collects the ids of ROLE entries only, so the resolver receives all of them in a single
		// batch call.
		List<String> roleIds= new ArrayList<String>(publications.size());
		for(EntityPublication ep:publications) {
			if(ep.getEntityTypeAsEnum()==PolicyConstants.Resources.ROLE) {
				roleIds.add(ep.getEntityId());
			}
		}
		Map<String, IExternalEntity> entityMap= extEntityResolver.getExternalEntities(roleIds);
		// If nothing resolved, every publication stays unchanged.
		if(entityMap==null || entityMap.isEmpty()) {
			return;
		}
		
		for(EntityPublication ep:publications) {
			IExternalEntity extRoleEntity=entityMap.get(ep.getEntityId());
			if(extRoleEntity==null || ep.getEntityTypeAsEnum()!=PolicyConstants.Resources.ROLE) {
				continue;
			}
			RolePublication rolePub=(RolePublication)ep;
			rolePub.setRoleName(extRoleEntity.resolve(IExternalEntity.Attribute.ROLE_NAME));
			rolePub.setRoleCategoryName(extRoleEntity.resolve(IExternalEntity.Attribute.ROLE_CATEGORY_NAME));
			String roleCategoryKey=extRoleEntity.resolve(IExternalEntity.Attribute.ROLE_CATEGORY_KEY);
			// A missing or non-numeric category key becomes a null category id rather than an
			// exception.
			rolePub.setRoleCategoryId(isValidLong(roleCategoryKey)?Long.valueOf(roleCategoryKey):null);
		}
		
	}
	
	/**
	 * Uses the same dispatch as enrich, but ROLE resolvers replace each matched entry's long id
	 * instead of filling in names.
	 */
	public static List<EntityPublication> transform(List<EntityPublication> publications, 
			List<IExternalEntityResolver> extEntityResolvers) {
		
		if(publications==null || extEntityResolvers==null || publications.isEmpty() || extEntityResolvers.isEmpty()) {
		     return publications;  	
		} 
		
		for(IExternalEntityResolver extEntityResolver:extEntityResolvers) {
			if(extEntityResolver==null) {
				continue;
			}
			
			switch(extEntityResolver.getExternalEntityType()) {
				case ROLE:
					transformRoleDetails(publications, extEntityResolver);
					break;
				default:
					AuthOpssLogger.LOGGER.info(LRB.DEFAULT.getString("IAM-1011033",
									extEntityResolver.getExternalEntityType().toString()));
			}
		}
		return publications;

 	}
	
	
	
	/**
	 * Returns null for a null id. A numeric id of any type is parsed directly. A non-numeric ROLE
	 * id is converted by the first non-null ROLE resolver and returned. If there is no such
	 * resolver, control leaves the switch and the final Long.valueOf throws NumberFormatException.
	 * Other types are logged and parsed at the end.
	 */
	public static Long convertEntityIdToLong(String entityId, PolicyConstants.Resources entityType, 
			List<IExternalEntityResolver> extEntityResolvers) {
		
		if(entityId==null) {
			return null;
		}
		
		switch(entityType) {
			case ROLE:
				try {
					return Long.valueOf(entityId);
				}catch(NumberFormatException e) {
					AuthOpssLogger.LOGGER.info(LRB.DEFAULT.getString("IAM-1011064",
							entityId));
					if(extEntityResolvers==null || extEntityResolvers.isEmpty()) {
						break;
					}
					
					for(IExternalEntityResolver extEntityResolver:extEntityResolvers) {
						if(extEntityResolver==null || 
								extEntityResolver.getExternalEntityType()!=IExternalEntity.EntityType.ROLE) {
							continue;
						}
						
						// Wraps the raw string id so that the resolver's transform can accept it
						// as an entity.
						IExternalEntity extRoleEntity=BasicExternalEntity.getInstance(entityId);
						Long entityIdAsLong=(Long)extEntityResolver.transform(IExternalEntityResolver.Transform.ID_STRING_TO_LONG, extRoleEntity);
						return entityIdAsLong;
					
					}
					break;
				}
			default:
					AuthOpssLogger.LOGGER.info(LRB.DEFAULT.getString("IAM-1011033",
									entityType.getId()));
		}
		return Long.valueOf(entityId);
	}
	
	/**
	 * Unlike enrichRoleDetails, this needs no RolePublication check, because it calls only
	 * setEntityIdAsLong on the base EntityPublication type.
	 */
	private static void transformRoleDetails(List<EntityPublication> publications, IExternalEntityResolver extEntityResolver) {
		List<String> roleIds= new ArrayList<String>(publications.size());
		for(EntityPublication ep:publications) {
			if(ep.getEntityTypeAsEnum()==PolicyConstants.Resources.ROLE) {
				roleIds.add(ep.getEntityId());
			}
		}
		Map<String, IExternalEntity> entityMap= extEntityResolver.getExternalEntities(roleIds);
		if(entityMap==null || entityMap.isEmpty()) {
			return;
		}
		
		for(EntityPublication ep:publications) {
			IExternalEntity extRoleEntity=entityMap.get(ep.getEntityId());
			if(extRoleEntity==null || ep.getEntityTypeAsEnum()!=PolicyConstants.Resources.ROLE) {
				continue;
			}
			
			// The resolver's ID_STRING_TO_LONG result replaces the long id of every matched ROLE
			// entry, in place.
			Long hashedKey=(Long)extEntityResolver.transform(IExternalEntityResolver.Transform.ID_STRING_TO_LONG, extRoleEntity);
			ep.setEntityIdAsLong(hashedKey);
		}
		
	}
	
	/**
	 * Returns null when the data provider is not LDAP; enrich and transform treat a null list as a
	 * no-op.
	 */
	public static List<IExternalEntityResolver> getExternalResolvers() {
		List<IExternalEntityResolver> resolvers=null;
		
		if(isExternalHandlerRequired()) {
			resolvers= new ArrayList<IExternalEntityResolver>();
			resolvers.add(EntityResolverUtil.getRoleResolver());
		}
		return resolvers;
	}
	
	/**
	 * True only when the membership's role name is one of the three keys in
	 * NEW_TO_LEGACY_ROLE_MAP; a null membership or null role gives false.
	 */
	public static boolean legacyRoleHandlingRequired(AdminRoleMembership arm) {
		if(arm != null && arm.getAdminRole() != null) {
			return NEW_TO_LEGACY_ROLE_MAP.containsKey(arm.getAdminRole().getRoleName());
		}
		return false;
	}	
		
	/**
	 * Returns the corresponding list of legacy role names for new AdminRole.
	 * Returns null, if no legacy role name found.
	 * @param adminRole
	 * @return
	 */
	public static List<String> getLegacyRoleNameForNewRole(AdminRole adminRole) {
		if(adminRole==null) {
			return null;
		}

		return NEW_TO_LEGACY_ROLE_MAP.get(adminRole.getRoleName());	
	}
	
	/**
	 * @param userId
	 * @param legacyRoleNames
	 * @return
	 */
	public static boolean grantRole(String userId, List<String> legacyRoleNames) {
		// Resolves each legacy name to a key and skips roles the user already holds, so repeated
		// calls grant nothing twice. A failure midway leaves earlier grants in place. A null list
		// fails with NullPointerException, which is wrapped below.
		try {
			RoleManagerProvider roleManager = (RoleManagerProvider) PluginFramework.getPluginRegistry()
					.getPluginInstance(ROLE_MANAGER_PROVIDER, ROLE_MANAGER_PROVIDER_IMPL);

			for (String legacyRoleName : legacyRoleNames) {
				String roleKey = roleManager.resolveRoleNameToKey(legacyRoleName);
				if (isRoleGrantedToUser(userId, roleKey)) {
					continue;
				}

				roleManager.grantRole(userId, roleKey);
			}
			return true;
		} catch (SuperRuntimeException sre) {
			throw sre;
		} catch (Exception e) {
			// The log entry names the target userId, but the thrown message names the user of the
			// current context.
			AuthOpssLogger.LOGGER.log(Level.WARNING, LRB.DEFAULT.getString("IAM-1011045",
					legacyRoleNames,userId));
			throw new SuperRuntimeException(
					LRB.DEFAULT.getString("IAM-1011045",legacyRoleNames,getCurrentUser()), e);
		}
	}
	/**
	 * @param userId
	 * @param legacyRoleNames
	 * @return
	 */
	public static boolean revokeRole(String userId, List<String> legacyRoleNames) {
		// Mirrors grantRole, except that it skips roles the user does not hold, so only actual
		// holders are revoked.
		try {
			RoleManagerProvider roleManager = (RoleManagerProvider) PluginFramework.getPluginRegistry()
					.getPluginInstance(ROLE_MANAGER_PROVIDER, ROLE_MANAGER_PROVIDER_IMPL);

			for (String legacyRoleName : legacyRoleNames) {
				String roleKey = roleManager.resolveRoleNameToKey(legacyRoleName);
				if (!isRoleGrantedToUser(userId, roleKey)) {
					continue;
				}

				roleManager.revokeRole(userId, roleKey);
			}
			return true;
		} catch (SuperRuntimeException sre) {
			throw sre;
		} catch (Exception e) {
			AuthOpssLogger.LOGGER.log(Level.WARNING, LRB.DEFAULT.getString("IAM-1011046",
					legacyRoleNames,userId));
			throw new SuperRuntimeException(
					LRB.DEFAULT.getString("IAM-1011046",legacyRoleNames,getCurrentUser()), e);
		}
	}	

	  /**
	   * @param userId
	   * @param roleKey
	   * @return
	   */
	private static boolean isRoleGrantedToUser(String userId, String roleKey) {
		// Logs the failure with its cause before rethrowing. Exceptions other than
		// SuperRuntimeException are wrapped in a SuperRuntimeException with a separate message.
		try {
			RoleManagerProvider roleManager = (RoleManagerProvider) PluginFramework.getPluginRegistry()
					.getPluginInstance(ROLE_MANAGER_PROVIDER, ROLE_MANAGER_PROVIDER_IMPL);
			return roleManager.isRoleGrantedToUser(userId, roleKey);
		} catch (SuperRuntimeException sre) {
			AuthOpssLogger.LOGGER.log(Level.WARNING, LRB.DEFAULT.getString("IAM-1011048",roleKey,userId),sre);
			throw sre;
		} catch (Exception e) {
			AuthOpssLogger.LOGGER.log(Level.WARNING, LRB.DEFAULT.getString("IAM-1011048",roleKey,userId),e);
			throw new SuperRuntimeException(LRB.DEFAULT.getString("IAM-1011047"), e);
		}
	}

	public static boolean isExternalHandlerRequired() {
		//return true if data provider is ldap. false otherwise.
		return OIMEnv.isLDAPDataProvider();
	}
	
	
	/**
	 * Only APPLICATION_INSTANCE has a dependent data provider, loaded as a plugin; null and every
	 * other type return null. A plugin lookup failure is logged and rethrown as
	 * SuperRuntimeException.
	 */
	public static IDependentDataProvider getDependentDataProvider(
			PolicyConstants.Resources entityType) {
		if (entityType == null) {
			return null;
		}

		switch (entityType) {
		case APPLICATION_INSTANCE:
			try {
				IDependentDataProvider depDataProvider = (IDependentDataProvider) PluginFramework
						.getPluginRegistry().getPluginInstance(
								IDependentDataProvider.class.getName(),
								APP_INSTANCE_DEPENDENT_DATA_PROVIDER);
				return depDataProvider;
			} catch (Exception e) {
				AuthOpssLogger.LOGGER.log(Level.WARNING, LRB.DEFAULT.getString("IAM-1011034", 
					APP_INSTANCE_DEPENDENT_DATA_PROVIDER), e);
				throw new SuperRuntimeException(
						LRB.DEFAULT
						.getString("IAM-1011034",
								entityType), e);
			}
		default:
			return null;
		}

	}

    /**
     * Resolves the scope id through the organization resolver and reads the status attribute.
     */
    public static String getOrgStatus(String scopeId) {
        IExternalEntityResolver orgResolver = EntityResolverUtil.getOrgResolver();
        IExternalEntity orgEntity = orgResolver.getExternalEntity(scopeId);
        return orgEntity.resolve(IExternalEntity.Attribute.ORG_STATUS);
    }
    
    /**
     * Same lookup as getOrgStatus, but reads the organization name attribute.
     */
    public static String getOrgName(String scopeId) {
        IExternalEntityResolver orgResolver = EntityResolverUtil.getOrgResolver();
        IExternalEntity orgEntity = orgResolver.getExternalEntity(scopeId);
        return orgEntity.resolve(IExternalEntity.Attribute.ORG_NAME);
    }
    
    /**
     * Resolves the user key through the user resolver and reads the user name attribute.
     */
    public static String getUserName(String userKey) {
        IExternalEntityResolver userResolver = EntityResolverUtil.getUserResolver();
        IExternalEntity userEntity = userResolver.getExternalEntity(userKey);
        return userEntity.resolve(IExternalEntity.Attribute.USER_NAME);
    }
    
    /**
     * Return a set of organization names for the corresponding org key in the list
     * List can contain orgKeys as String. Returns set of organization names
     * @param scopeIDs
     * @return
     */
    public static Set<String> getOrgNames(List<String> scopeIDs)
    {
        IExternalEntityResolver orgResolver = EntityResolverUtil.getOrgResolver();
        Map<String, IExternalEntity> orgEntityMap = orgResolver.getExternalEntities(scopeIDs);
        Set<String> orgNames = new HashSet<String>();
        // Iterates only the keys the resolver returned, so ids it did not resolve are dropped, and
        // organizations that share a name collapse into one entry.
        for (String scopeID: orgEntityMap.keySet())
        {
        	orgNames.add(orgEntityMap.get(scopeID).resolve(IExternalEntity.Attribute.ORG_NAME));
        }
        return orgNames;
    }
    
	/**
	 * A null or non-numeric string, or one beyond the long range, gives false.
	 */
	public static boolean isValidLong(String str) {
		try {
			Long.parseLong(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
    /**
     * Return current user id
     * @return
     */
    public static String getCurrentUser()
    {
    	return ContextManager.getOIMUser();
    }
}
