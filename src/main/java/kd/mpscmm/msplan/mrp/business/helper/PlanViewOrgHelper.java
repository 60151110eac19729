/*
 * Resolves organization ids for planning screens: the control-unit orgs of one fixed org-structure
 * view, the enabled orgs the current user is permitted to use for a given app and entity, and the
 * control-view number of a base-data type. setPlanViewOrgFilter joins the first two. It caches the
 * view's org set per account, then fills a filter column's options with the permitted, enabled
 * orgs that are also in that set, and picks a default from them.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PlanViewOrgHelper {




    /**
     * 根据计划视图获取控制策略组织
     */
    public static Set<Long> getOrgIdsByPlanView(){
        // Collects the org of every bos_org_structure row in the fixed view whose isctrlunit flag
        // is true. An org listed more than once appears once in the set, and an empty set is
        // returned when no row matches.
        Set<Long> idSet = new HashSet<>();
        QFilter viewfilter = new QFilter("view","=",914427355726916608L);
        QFilter ctrlfilter = new QFilter("isctrlunit","=",Boolean.TRUE);
        String selectProperties ="org,isctrlunit";
        DataSet dataSet  = QueryServiceHelper.queryDataSet("PlanViewOrgHelper",
                "bos_org_structure",selectProperties, new QFilter[]{viewfilter,ctrlfilter},null);
        // Closing in finally releases the DataSet even when reading a row throws.
        try{
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                long id = row.getLong("org");
                idSet.add(id);
            }
        }finally {
            dataSet.close();
        }
        return idSet;
    }


    /**
     * 生成 计划组织过滤条件
     */
    public static void setPlanViewOrgFilter(CommonFilterColumn abstractCommonFilterColumn , String entity ,
                                   String appid){
        //从缓存里面取 计划视图下的 控制组织
        CacheFactory cache  =  CacheFactory.getCommonCacheFactory() ;

        Set<Long> orgIds = null ;
        // The cache key combines a fixed prefix with the account id, so all requests under one
        // account share a single cached org set.
        String accountId  =  RequestContext.get().getAccountId() ;

        // On a hit, the stored JSON string is read back as a raw Set. On a miss, the set is
        // queried and stored as JSON with an expiry argument of 10*60, that is 600.
        if(cache.getDistributeSessionlessCache().get("Plan_Org_"+accountId,"PlanViewOrgHelper") !=null){
            String str= (String) cache.getDistributeSessionlessCache().get("Plan_Org_"+accountId,"PlanViewOrgHelper"); //有值
            orgIds = SerializationUtils.fromJsonString(str, Set.class);
        }else{ //没值
            orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            cache.getDistributeSessionlessCache().put("Plan_Org_"+accountId,"PlanViewOrgHelper", SerializationUtils.toJsonString(orgIds),10*60);
        }

        Long uid  = RequestContext.get().getCurrUserId();
        // Permission is checked for the current user against the app id resolved from the given
        // app number, the entity, and a fixed permission item id.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(uid,
                BizAppServiceHelp.getAppIdByAppNumber(appid), entity,
                "47150e89000000ac");
        // Existing options are cleared before the list built below is set on the column.
        abstractCommonFilterColumn.getComboItems().clear();
        //得到有权限的组织pk集合
        List<ComboItem>  comboItems = new ArrayList<>(16);
        List<QFilter> qfilters =new ArrayList<>(2);
        QFilter permFilter = null;
        // Without all-org permission the query is narrowed to the permitted org ids. With it, only
        // the enable and view filters apply.
        if(!result.hasAllOrgPerm()){
            //无全组织权限
            qfilters = new ArrayList<>(3);
            permFilter = new QFilter("id", QCP.in, result.getHasPermOrgs());
            qfilters.add(permFilter);
        }
        //结合策略组织，取交集  orgid in 策略组织
        QFilter enableFilter = new QFilter("enable", QCP.equals, true);
        QFilter pkFilter = new QFilter("id", QCP.in, orgIds);
        qfilters.add(enableFilter);
        qfilters.add(pkFilter);
        // The filters are passed together to the loader, so the result is the enabled orgs that
        // are permitted and are also control units of the view.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                qfilters.toArray(new QFilter[0]));
        // A null result counts as no orgs, which leaves the column with no options.
        if (orgMap == null) orgMap = new HashMap<>(0);
        List<Object> orgPks = new ArrayList<>(orgMap.size());
        for (DynamicObject org : orgMap.values()) {
            Object orgPk = org.getPkValue();
            orgPks.add(orgPk);
            // Each option shows the org's localized name and carries its primary key as text, the
            // same form the default value below uses.
            comboItems.add(new ComboItem(new LocaleString(org.getLocaleString("name").toString()),  orgPk.toString()));
        }
        abstractCommonFilterColumn.setComboItems(comboItems);

        List<Object> defaultOrg        = new ArrayList<>();
        long         currentOrgId      = RequestContext.get().getOrgId();
        /**
         * 默认组织列表
         * 逻辑：
         *  1. 当前组织在可选组织中时，默认当前组织
         *  2. 否则取第一个可选组织
         *  3. 没有可选组织时，仍默认当前组织
         */
        boolean          match         =
                orgPks.stream().map(pk->Long.valueOf(pk.toString())).anyMatch(pk->pk.equals(currentOrgId));
        // Example: with options 101 and 102, a current org of 102 gives the default "102", and a
        // current org of 999 gives "101", the first key in map order. With no options, the current
        // org id is used.
        if(!match && !ObjectUtils.isEmpty(orgPks)){
            //取第一个
            defaultOrg.add(String.valueOf(orgPks.get(0)));
        }else{
            defaultOrg.add(String.valueOf(currentOrgId));
        }
        abstractCommonFilterColumn.setDefaultValues(defaultOrg);

    }
    /**
     * 取有权限的组织
     */
    public static List<Long> getHasPermOrg(String entity,
                                           String appid){
        // Uses the same permission lookup and filters as setPlanViewOrgFilter but without the view
        // restriction. It returns the permitted enabled orgs, or every enabled org when the user
        // has all-org permission.
        Long uid  = RequestContext.get().getCurrUserId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(uid,
                BizAppServiceHelp.getAppIdByAppNumber(appid), entity,
                "47150e89000000ac");
        //得到有权限的组织pk集合
        List<QFilter> qfilters =new ArrayList<>(2);
        QFilter permFilter = null;
        if(!result.hasAllOrgPerm()){
            //无全组织权限
            qfilters = new ArrayList<>(3);
            permFilter = new QFilter("id", QCP.in, result.getHasPermOrgs());
            qfilters.add(permFilter);
        }
        QFilter enableFilter = new QFilter("enable", QCP.equals, true);
        qfilters.add(enableFilter);
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                qfilters.toArray(new QFilter[0]));
        if (orgMap == null) orgMap = new HashMap<>(0);
        List<Long> orgPks = new ArrayList<>(orgMap.size());
        for (DynamicObject org : orgMap.values()) {
            Object orgPk = org.getPkValue();
            // Each primary key is cast to Long, so a bos_org key of any other type would fail here
            // with a ClassCastException.
            orgPks.add((Long) orgPk);
        }
        return orgPks;
    }

    /**
     * 根据基础资料视图（bd_basedataview）的 basedata 获得控制视图编码
     */
    public static String getCtrlViewByEntityType(String entityType){
        String ctrlViewNum ="";
        // Reads every bd_basedataview row for the given base-data type. When several rows carry a
        // control view, the last one read wins, and the initial empty string is returned when none
        // does.
        DataSet ds = QueryServiceHelper.queryDataSet(PlanViewOrgHelper.class.getName(), "bd_basedataview",  "basedata, ctrlview.number",
                new QFilter[]{ new QFilter("basedata", "=", entityType) }, null );
        try{

            while (ds.hasNext()) {
                Row row = ds.next();
                if (row.get("ctrlview.number")!= null){
                    ctrlViewNum = row.getString("ctrlview.number");
                }
            }
        } finally {
            if ( ds != null ) {
                ds.close();
            }
        }
        return ctrlViewNum;
    }

}
