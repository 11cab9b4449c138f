/*
 * Handles requests that edit the GMETA table model and the FIELD extension fields, and adds query
 * helpers and table DDL on top of the inherited data-access and model methods. The handlers parse
 * the JSON body with utils.jsonParams and throw FailedException on missing input. They then call
 * the inherited add or delete methods, and when the result's status is "1" they delete Redis keys
 * matching "m.<prefix>*". Every queryList overload ends in one of two paths: each builds
 * conditions, counts the matching rows, fetches the rows and wraps both as total and items.
 * createTable turns a table's model rows into column and primary-key SQL through getMetaSql.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 扩展的表字段模型
 */
@Service
public class AolaiService extends GmetaService {
	
	private static Logger LOG = LoggerFactory.getLogger(AolaiService.class);

	/**
	 * Aliases that setMetaItem requires in the request body, checked by utils.availParams before
	 * any GMETA row is written.
	 */
	private static final String[] metaKeys = {
		"field", "alias", "name", "type", "null", "i18n", "pkey", 
		"width", "default", "sort", "table" 
	};
	
	/**
	 * 表模型定义列表
	 * @param req - request
	 * @return
	 */
	public Map<String, Object> getMetaList(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		Object table = params.get("table");
		// Without a table key the request fails; otherwise that table's model rows are returned
		// inside the utils.success envelope.
		if (table == null) {
			throw new FailedException();
		}
		return utils.success(getTableMeta(table));
	}
	
	/**
	 * 设置表模型
	 * @param req
	 * @return
	 */
	public Map<String, String> setMetaItem(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		if (!utils.availParams(params, metaKeys)) {
			throw new FailedException();
		}
		// The record goes through a copy of gmeta whose table is META_TABLE; the final true is the
		// flag that addMeta names dupl.
		Map<String, String> dto = getMetaDto();
		Map<String, String> result = addRecord(null, "GMETA", dto, params, true);
		return eraseMetaDto(result);
	}
	
	/**
	 * 删除模型表一个定义
	 * @param req
	 * @return
	 */
	public Map<String, String> delMetaItem(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		String whr = String.valueOf(params.get("where"));
		// where holds a JSON object string naming the row; an empty parsed map is refused, so a
		// delete never runs without conditions.
		Map<String, Object> where = utils.json2Map(whr);
		if (where.isEmpty()) {
			throw new FailedException();
		}
		Map<String, String> dto = getMetaDto();
		Map<String, String> result = delete(null, "GMETA", dto, where, null);
		return eraseMetaDto(result);
	}
	
	/**
	 * 删除模型表一组定义
	 * @param req
	 * @return
	 */
	public Map<String, String> delMetaItems(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		String whr = String.valueOf(params.get("where"));
		// Here where is a JSON array with one condition map per row; an empty array is rejected
		// before batchDelete.
		List<Map<String, Object>> list = utils.json2List(whr);
		if (list.size() == 0) {
			throw new FailedException();
		}
		Map<String, String> dto = getMetaDto();
		Map<String, String> result = batchDelete(null, "GMETA", dto, list, null);
		return eraseMetaDto(result);
	}
	
	/**
	 * 列出表扩展字段列表
	 * @param req
	 * @return
	 */
	public List<Map<String, String>> getFieldList(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		// Passes the tenant base and the request URI from utils.getRequestURI to the inherited
		// overload.
		return getFieldList(params.get("base"), utils.getRequestURI(req));
	}
	
	/**
	 * 设置表扩展字段
	 * @param req
	 * @return
	 */
	public Map<String, String> setFieldItem(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		// The required keys are the aliases of FIELD model rows whose null attribute is "1",
		// recomputed by getMetaKeys on every call.
		if (!utils.availParams(params, getMetaKeys("FIELD", "null"))) {
			throw new FailedException();
		}
		Object base = params.get("base");
		// base goes both to addRecord and to the cache erase, so with custom columns enabled only
		// that tenant's keys are cleared.
		Map<String, String> result = addRecord(base, "FIELD", params, true);
		return eraseMetaDto(result, base);
	}
	
	/**
	 * 设置多个表扩展字段
	 * @param req
	 * @return
	 */
	public Map<String, String> setFieldItems(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		if (!params.containsKey("table")) {
			throw new FailedException();
		}
		// The whole body, converted to string values, goes to batchAdd with table forced to FIELD
		// and dupl to "true"; the client must send table, but its value is overwritten.
		Map<String, String> items = utils.obj2Map(params);
		items.put("table", "FIELD");
		items.put("dupl", "true");
		Map<String, String> result = batchAdd(items);
		return eraseMetaDto(result, params.get("base"));
	}
	
	/**
	 * 删除多个扩展属性
	 * @param req
	 * @return
	 */
	public Map<String, String> delFieldInfo(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		Object obj = params.get("where");
		if (utils.isEmpty(obj)) {
			throw new FailedException();
		}
		String whr = String.valueOf(obj);
		List<Map<String, Object>> list = utils.json2List(whr);
		Object base = params.get("base");
		// The delete is scoped to base, but the one-argument erase below uses an empty prefix and
		// so clears every "m." key.
		Map<String, String> result = batchDelete(base, "FIELD", list);
		return eraseMetaDto(result);
	}
	
	private <T> Map<String, T> eraseMetaDto(Map<String,T> result) {
		return eraseMetaDto(result, "");
	}
	
	/**
	 * Erases only when status is "1", and returns the result unchanged. With
	 * ConfUtil.IS_CUSTOM_COLS the pattern is narrowed to the tenant, so base "t1" gives "m.t1*";
	 * otherwise base is ignored and "m.*" is deleted.
	 */
	private <T> Map<String, T> eraseMetaDto(Map<String,T> result, Object base) {
		if ("1".equals(result.get("status"))) {
			eraseMetaDto(ConfUtil.IS_CUSTOM_COLS ? base : "");
		}
		return result;
	}
	
	private void eraseMetaDto(Object rk) {
		redis.delKeys("m."+rk+"*");
	}

	/////////////////////////////////////////////////////////////////////////////
	//   优先推荐调用 queryList 方法
	//
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * 联合查询（left 联表方式）
	 * @param base - 租户
	 * @param tables - 联表
	 * @param uriKey - 主表别名
	 * @param where - 查询字段条件
	 * @param order - 排序条件
	 * @param limit - 分页限制
	 * @return
	 */
	public Map<String, Object> queryList(Object base, Map<String, Map<String, String>> tables, String uriKey,
			Map<String,Object> where, Map<String,String> order, String limit) {
		return queryList(base, tables, uriKey, where, order, "left", limit);
	}
	
	/**
	 * 联合查询
	 * @param base - 租户
	 * @param tables - 联表
	 * @param uriKey - 主表别名
	 * @param where - 查询字段条件
	 * @param order - 排序条件
	 * @param left - left/inner 联表方式
	 * @param limit - 分页限制
	 * @return
	 */
	public Map<String, Object> queryList(Object base, Map<String, Map<String, String>> tables, String uriKey,
			Map<String,Object> where, Map<String,String> order, String left, String limit) {
		// The main table's model comes from getMetaDto(base, uriKey), and joinTable builds the
		// join clause from tables using the left or inner type.
		Map<String,String> dto = getMetaDto(base, uriKey);
		String table = joinTable(base, dto, tables, left);
		// An empty join clause returns total 0 and an empty items list without touching the
		// database.
		if (utils.isEmpty(table)) {
			return splitPage(0, new ArrayList<>());
		}
		Map<String,String> args = new HashMap<>(); 
		args.put("table", table);
		args.put("alias", uriKey);
		args.put("limit", limit);
		// limit travels only in args, which count does not receive, so total counts every matching
		// row rather than only the page.
		Map<String,Object> cond = setArgsAndCond(args, dto, where, order);
		int total = count(base, table, cond);
		List<Map<String,String>> items = aolaiDao.findList(args, cond);
		return splitPage(total, items);
	}
	
	/**
	 * Result shape shared by every queryList: total as an Integer and items as the row list.
	 */
	private Map<String, Object> splitPage(int total, List<Map<String, String>> items) {
		Map<String, Object> result = new HashMap<>();
		result.put("total", total);
		result.put("items", items);
		return result;
	}

	/**
	 * 查询多条记录
	 * @param args - 查询参数（base, table, alias...）
	 * @param where - n个查询条件
	 * @param order - 排序条件
	 * @return
	 */
	public Map<String, Object> queryList(Map<String, String> args, Map<String,Object> where, Map<String,String> order) {
		String table = args.get("table");
		// The model is looked up by the bare table name, and the tenant-resolved name is written
		// into args only after setArgsAndCond, so that call still sees the bare name.
		Map<String,String> dto = getDto(table);
		table = getTable(args.get("base"), table);
		Map<String,Object> cond = setArgsAndCond(args, dto, where, order);
		args.put("table", table);
		int total = count(args.get("base"), table, cond);
		
		List<Map<String, String>> items = aolaiDao.findList(args, cond);
		return splitPage(total, items);
	}
	
	public Map<String, Object> queryList(Map<String, String> args, Map<String,Object> where) {
		return queryList(args, where, null);
	}
	
	public Map<String, Object> queryList(Object base, String table, String alias, Map<String,Object> where, Map<String,String> order) {
		Map<String, String> args = new HashMap<>();
		// A null or empty base leaves base out of args, so the table is resolved without a tenant.
		if (!utils.isEmpty(base)) {
			args.put("base", String.valueOf(base));
		}
		args.put("table", table);
		args.put("alias", alias);
		return queryList(args, where, order);
	}
	
	/**
	 * 查询多条记录，无排序
	 * @param base - 租户
	 * @param table - 后缀表名
	 * @param alias - 表别名
	 * @param where - n个查询条件
	 * @return
	 */
	public Map<String, Object> queryList(Object base, String table, String alias, Map<String,Object> where) {
		Map<String, String> args = new HashMap<>();
		if (!utils.isEmpty(base)) {
			args.put("base", String.valueOf(base));
		}
		args.put("table", table);
		args.put("alias", alias);
		return queryList(args, where, null);
	}
	
	/**
	 * 查询多条记录
	 * @param table - 后缀表名
	 * @param alias - 表别名
	 * @param where - n个查询条件
	 * @return
	 */
	public Map<String, Object> queryList(String table, String alias, Map<String,Object> where) {
		Map<String, String> args = new HashMap<>();
		args.put("table", table);
		args.put("alias", alias);
		return queryList(args, where, null);
	}

	public Map<String, Object> queryList(String table, Map<String,Object> where) {
		// Uses a null alias.
		return queryList(table, null, where);
	}

	/**
	 * Resolves the tenant table, sets the alias and passes conditions from setCondition, with no
	 * order, to aolaiDao.findOne.
	 */
	@Deprecated
	private Map<String,String> queryOne(Object base, String table, Map<String,String> dto, String alias, Map<String,Object> where) {
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		map.put("alias", alias);
		return aolaiDao.findOne(map, setCondition(dto, where, null));
	}

	/**
	 * 查询一条记录
	 * @param base - 租户
	 * @param table - 后缀表名
	 * @param uriKey - 表别名
	 * @param where - n个查询条件
	 * @return
	 */
	@Deprecated
	public Map<String,String> queryOne(Object base, String table, String uriKey, Map<String,Object> where) {
		// The model comes from getDto by the bare table name.
		return queryOne(base, table, getDto(table), uriKey, where);
	}
	
	/**
	 * 查询一条记录
	 * @param table - 后缀表名
	 * @param uriKey - 表别名
	 * @param where - n个查询条件
	 * @return
	 */
	@Deprecated
	public Map<String,String> queryOne(String table, String uriKey, Map<String,Object> where) {
		return queryOne(null, table, uriKey, where);
	}

	/**
	 * 使用SQL查询
	 * @param sql
	 * @deprecated
	 */
	@Deprecated
	public List<Map<String,String>> query(String sql) {
		// The SQL text is passed to aolaiDao.query as given.
		return aolaiDao.query(sql);
	}

	@Deprecated
	public Map<String, String> addMeta(Map<String, Object> data, boolean dupl) {
		// Writes through the same META_TABLE model as setMetaItem, but erases no cache keys
		// afterwards.
		return addRecord(null, "GMETA", getMetaDto(), data, dupl);
	}

	@Deprecated
	public Map<String, String> delMeta(List<Map<String, Object>> list) {
		return batchDelete(null, "GMETA", getMetaDto(), list, null);
	}
	
	private Map<String, String> getMetaDto() {
		// A fresh map is built on each call, so setting table here leaves the shared gmeta map
		// unchanged.
		Map<String, String> map = new HashMap<>();
		map.putAll(gmeta);
		map.put("table", "META_TABLE");
		return map;
	}
	
	/**
	 * 获取映射 metaKeys 属性名列表
	 * 
	 * @param table - GMETA中的用户表名称
	 * @param key - 以1为过滤条件的属性
	 * @return
	 */
	private String[] getMetaKeys(String table, String key) {
		// Collects the aliases of model rows whose given attribute is "1". The HashSet drops
		// duplicates and keeps no order, and an empty model yields an empty array.
		List<Map<String, String>> list = getTableMeta(table);
		Set<String> keySet = new HashSet<>();
		for (Map<String, String> item : list) {
			if ("1".equals(item.get(key))) {
				keySet.add(item.get("alias"));
			}
		}
		return keySet.toArray(new String[keySet.size()]);
	}

	/**
	 * 判断数据库表是否存在
	 * @param base
	 * @param table
	 * @return
	 */
	public boolean tableExists(Object base, String table) {
		List<String> list = aolaiDao.showTables(getTable(base, table));
		// Any name returned for the tenant-resolved table means the table exists.
		return list.size() > 0;
	}
	
	/**
	 * 列出所有的数据库表
	 * @return
	 */
	public List<String> getMetaTable() {
		return aolaiDao.getMetaTable(getTable(null, "GMETA"));
	}

	/**
	 * 当前库下表字段名称列表
	 * @param base
	 * @param table
	 * @param field
	 * @return
	 */
	public List<Map<String, String>> getColumns(Object base, String table, String field) {
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		map.put("field", field);
		return aolaiDao.showColumns(map);
	}

	/**
	 * 删除模型表
	 * @param base - 租户
	 * @param table - 用户自定义表名
	 */
	public Map<String, String> dropTable(Object base, String table) {
		// The name must match the pattern before use; after the drop, an erase with an empty
		// prefix clears all "m." keys.
		if (!utils.isMatch(table, "[_a-zA-Z0-9]+$")) {
			throw new FailedException();
		}
		aolaiDao.drop(getTable(base, table));
		eraseMetaDto("");
		return utils.success();
	}

	/**
	 * 创建模型表
	 * @param base - 租户
	 * @param table - 表名
	 * @return
	 */
	public Map<String, String> createTable(Object base, String table) {
		if (!utils.isMatch(table, "[_a-zA-Z0-9]+$")) {
			throw new FailedException();
		}
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		// Column definitions come from the model of the bare name, while the table created gets
		// the tenant-resolved name.
		map.put("fields", getMetaSql(table));
		aolaiDao.create(map);
		LOG.debug("> createTable..." + map);
		return utils.success();
	}
	
	/**
	 * 生成表属性定义SQL
	 * @param table - 表名
	 * @return
	 */
	private String getMetaSql(String table) {
		// Builds a comma-separated column list from the model rows. null "1" adds NOT NULL, pkey
		// "1" appends the column to the key list, and a non-empty default adds DEFAULT.
		List<Map<String, String>> meta = getTableMeta(table);
		String sql = "", pkey = "";
		String[] lang = ConfUtil.I18N_LOCALES;
		for (int i=0; i<meta.size(); i++) {
			// Separates model rows; the j>0 check inside separates the locale columns of a single
			// row.
			if (i > 0) {
				sql += ",";
			}
			Map<String, String> map = meta.get(i);
			// An i18n row expands to one column per locale in ConfUtil.I18N_LOCALES; with locales
			// zh and en, field title becomes title_zh and title_en, both of the same type.
			if ("1".equals(map.get("i18n"))) {
				// 多语言字段支持
				for (int j=0; j<lang.length; j++) {
					if (j > 0) {
						sql += ",";
					}
					String field = map.get("field") +'_'+lang[j];
					sql += field + ' ' + map.get("type");
					if ("1".equals(map.get("null"))) {
						sql += " NOT NULL";
					}
					if ("1".equals(map.get("pkey"))) {
						if (pkey.length() > 0) {
							pkey += ',';
						}
						pkey += field;
					}
					if (map.get("default").length() > 0) {
						sql += " DEFAULT "+ map.get("default");
					}
				}				
			} else {
				// 语言无关字段
				String field = map.get("field");
				sql += field + ' ' + map.get("type");
				if ("1".equals(map.get("null"))) {
					sql += " NOT NULL";
				}
				if ("1".equals(map.get("pkey"))) {
					if (pkey.length() > 0) {
						pkey += ',';
					}
					pkey += field;
				}
				if (map.get("default").length() > 0) {
					sql += " DEFAULT "+ map.get("default");
				}
			}
		}
		// Worked example: a row id INT with pkey "1" and a row name VARCHAR(20) with null "1",
		// both with empty defaults, give "id INT,name VARCHAR(20) NOT NULL,PRIMARY KEY (id)".
		if (pkey.length() > 0) {
			sql += ",PRIMARY KEY ("+ pkey +')';
		}
		return sql;
	}
	
}
