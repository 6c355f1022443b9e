/*
 * Loads a logged-in user's menu resources, and optionally their business and region grants, from
 * ValidatorFactory.securityClient. It stores the raw lists and derived string lists in the HTTP
 * session under the public key constants. initTypes fills a static set shared by all sessions and
 * must run first for the optional lookups to happen. Each refresh that does not throw writes every
 * key again; a type that is not enabled stores null for its raw list and empty derived lists.
 */
package com.draririx.ipnet.security.client;

import com.draririx.common.utils.StringUtils;
import com.draririx.ipnet.security.bo.LogonUser;
import com.draririx.ipnet.security.web.validator.ValidatorFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserPermission {

    /**
     * 菜单resourceString和resourceName列表
     */
    @Deprecated
    public static final String RESOURCE_LIST = "resourceList";
    /** 菜单资源原始列表 */
    public static final String RESOURCE_LISTMAP = "resourceListMap";
    /** 对应的菜单中文 */
    public static final String RESOURCE_NAME_LIST = "resourceNameList";
    /**
     * 用逗号包裹的菜单resourceName串
     */
    @Deprecated
    public static final String RESOURCE_STR = "resourceStr";
    /**
     * 角色关联区域名称,角色与区域用:分割的列表见regionList2
     */
    @Deprecated
    public static final String REGION_LIST = "regionList";
    public static final String REGION_LISTMAP = "regionListMap";
    public static final String REGION_LIST2 = "regionList2";
    /**
     * 角色关联业务名称,角色与业务用:分割的列表见bussinessList2
     */
    @Deprecated
    public static final String BUSSINESS_LIST = "bussinessList";
    public static final String BUSSINESS_LISTMAP = "bussinessListMap";
    public static final String BUSSINESS_LIST2 = "bussinessList2";

    private static Log log = LogFactory.getLog(UserPermission.class);

    /**
     * Process-wide and only ever added to. Only "bussiness" and "region" are checked, and
     * duplicates collapse.
     */
    private static Set<String> types = new HashSet<String>();

    /**
     * 初始需要的类型
     */
    public static void initTypes(String type) {
        log.info("权限类型：" + type);
        if (StringUtils.isNotBlank(type)) {
            // The local array shadows the field, hence the class-qualified add. "bussiness,region"
            // enables both lookups. Parts are not trimmed, so " region" would not match.
            String[] types = type.split(",");
            for (String str : types) {
                UserPermission.types.add(str);
            }
        }
    }

    /**
     * 刷新用户权限
     */
    public static void refreshUserPermission(HttpSession session, LogonUser user) {
        // With no user the session is left untouched, so attributes from an earlier refresh
        // remain.
        if(user == null){
            return;
        }
        try {
            log.info("加载 " + user.getUsername() + "的资源权限...");
            // The module is taken from paramMap's "moduleName".
            List<Map<String, Object>> resourceListMap = ValidatorFactory.securityClient.getAuthorizedResourceListByUsername(user.getUsername(),
                    ParameterUtil.paramMap.get("moduleName"), user.getUserType());
            List<Map<String, Object>> bussinessListMap = null;
            List<Map<String, Object>> regionListMap = null;

            if (types != null && !types.isEmpty()) {
                if (types.contains("bussiness")) {
                    bussinessListMap = ValidatorFactory.securityClient.getAuthorizedBusinessListByUsername(user.getUsername(),
                            user.getUserType());
                }
                if (types.contains("region")) {
                    regionListMap = ValidatorFactory.securityClient.getAuthorizedRegionListByUsername(user.getUsername(),
                            user.getUserType());
                }

            }

            List<String> resourceList = new ArrayList<String>();
            List<String> resourceNameList = new ArrayList<String>();
            // The string starts with a comma, so names "a" and "b" give ",a,b," and an empty list
            // gives ",". A name can then be matched as ",name,".
            StringBuffer sb = new StringBuffer(",");
            if (resourceListMap != null) {
                for (Map<String, Object> map : resourceListMap) {
                    // Resources of type "0" add their non-blank resourceString before the
                    // resourceName, so such a resource can occupy two entries in resourceList.
                    if ("0".equals(map.get("resourceType"))) {
                        String resourceString = (String) map.get("resourceString");
                        if (StringUtils.isNotBlank(resourceString)) {
                            resourceList.add(resourceString);
                        }
                    }
                    resourceList.add((String) map.get("resourceName"));
                    resourceNameList.add((String) map.get("resourceCnName"));
                    // resourceName 以逗号分隔，开头结尾均有逗号
                    sb.append(map.get("resourceName") + ",");
                }
            }
            // The raw list is stored even when it is null.
            session.setAttribute(RESOURCE_LISTMAP, resourceListMap);
            // 菜单中文名resourceCnName
            session.setAttribute(RESOURCE_NAME_LIST, resourceNameList);
            // 菜单resourceString和resourceName
            session.setAttribute(RESOURCE_LIST, resourceList);
            session.setAttribute(RESOURCE_STR, sb.toString());

            List<String> regionList = new ArrayList<String>();
            List<String> regionList2 = new ArrayList<String>();
            if (regionListMap != null) {
                for (Map<String, Object> map : regionListMap) {
                    // A missing name or OWNER_ROLE throws and ends the refresh at the catch, so
                    // the region and business attributes keep their earlier values.
                    String regionName = map.get("name").toString();
                    String roleName = map.get("OWNER_ROLE").toString();
                    regionList.add(regionName);
                    // Role "admin" with region "north" gives "admin:north".
                    regionList2.add(roleName + ":" + regionName);
                }
            }
            // Null when "region" was not enabled by initTypes.
            session.setAttribute(REGION_LISTMAP, regionListMap);
            session.setAttribute(REGION_LIST, regionList);
            session.setAttribute(REGION_LIST2, regionList2);

            // 角色关联业务
            List<String> bussinessList = new ArrayList<String>();
            List<String> bussinessList2 = new ArrayList<String>();
            if (bussinessListMap != null) {
                for (Map<String, Object> map : bussinessListMap) {
                    String name = map.get("name").toString();
                    String roleName = map.get("OWNER_ROLE").toString();
                    bussinessList.add(name);
                    bussinessList2.add(roleName + ":" + name);

                }

            }
            session.setAttribute(BUSSINESS_LISTMAP, bussinessListMap);
            session.setAttribute(BUSSINESS_LIST, bussinessList);
            session.setAttribute(BUSSINESS_LIST2, bussinessList2);

        } catch (Exception e) {
            // Attributes set before the failure keep their new values, and the rest keep their old
            // ones.
            e.printStackTrace();
            log.error("加载 " + user.getUsername() + "的权限失败..." + e);
        }
    }

}
