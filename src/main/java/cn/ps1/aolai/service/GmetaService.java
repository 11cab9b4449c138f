/*
 * Turns table model rows from GMETA into property-to-column maps (dto) and builds reads, inserts
 * and deletes from them, so callers work only with property names. getMetaDto adds per-interface
 * extension columns from FIELD behind a Redis cache, joinTable chains several tables into one FROM
 * clause, and setCondition turns a dto plus property-keyed where and order maps into the cond map
 * AolaiDao takes. Properties missing from the dto are dropped before any SQL is built, and
 * getTable applies a tenant base as a plain prefix.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.dao.AolaiDao;
import cn.ps1.aolai.utils.ConfUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 表模型（GMETA）及扩展字段（FIELD），由属性名生成查询条件
 */
public class GmetaService {

	@Autowired
	protected UtilsService utils;

	@Autowired
	protected RedisService redis;

	@Autowired
	protected AolaiDao aolaiDao;

	/** GMETA的属性名与字段名 */
	protected Map<String, String> gmeta = new HashMap<>();
	{
		// Each model property maps to a META_ column, e.g. field -> META_FIELD, and this fixed map
		// is the dto for the GMETA table itself.
		for (String key : "field,alias,name,type,null,i18n,pkey,width,default,sort,table".split(",")) {
			gmeta.put(key, "META_" + key.toUpperCase());
		}
	}

	/**
	 * 表模型定义，按 sort 排序
	 * @param table - 表名
	 * @return
	 */
	public List<Map<String, String>> getTableMeta(Object table) {
		Map<String, Object> where = new HashMap<>();
		where.put("table", table);
		Map<String, String> order = new HashMap<>();
		order.put("sort", "asc");
		return findList(null, "GMETA", gmeta, where, order);
	}

	/**
	 * 表的属性名与字段名映射，多语言字段每种语言一个属性（alias_ZH）
	 * @param table - 表名
	 * @return
	 */
	public Map<String, String> getDto(String table) {
		Map<String, String> dto = new HashMap<>();
		for (Map<String, String> meta : getTableMeta(table)) {
			String alias = meta.get("alias"), field = meta.get("field");
			// Only the exact text 1 marks a multi-language field; with locales ZH,EN, alias dName
			// and field D_NAME give dName_ZH -> D_NAME_ZH and dName_EN -> D_NAME_EN, and no plain
			// dName entry.
			if ("1".equals(meta.get("i18n"))) {
				for (String lang : ConfUtil.I18N_LOCALES) {
					dto.put(alias + '_' + lang, field + '_' + lang);
				}
			} else {
				dto.put(alias, field);
			}
		}
		return dto;
	}

	/**
	 * 租户库（base）中的表名
	 */
	public String getTable(Object base, String table) {
		// Plain concatenation with no separator, so base has to carry its own, e.g. base x. and
		// table FIELD give x.FIELD.
		return utils.isEmpty(base) ? table : base + table;
	}

	/**
	 * 接口的扩展字段列表
	 * @param base - 租户
	 * @param uri - 接口
	 * @return
	 */
	public List<Map<String, String>> getFieldList(Object base, String uri) {
		Map<String, Object> where = new HashMap<>();
		where.put("fieldUri", uri);
		return findList(base, "FIELD", getDto("FIELD"), where, null);
	}

	/**
	 * 接口的扩展字段映射，缓存于“m.”+base+uriKey
	 * @param base - 租户
	 * @param uriKey - 接口（表别名）
	 * @return
	 */
	public Map<String, String> getMetaDto(Object base, String uriKey) {
		String rk = "m." + base + uriKey;
		Map<String, String> dto = redis.hmget(rk);
		// A null from the cache counts as a miss; an empty result is not cached, so an interface
		// without extension fields is re-read from FIELD on every call.
		if (dto == null) {
			dto = utils.list2Map(getFieldList(base, uriKey), "fieldAlias", "fieldCol");
			if (!dto.isEmpty()) {
				redis.hmset(rk, dto);
			}
		}
		return dto;
	}

	/**
	 * 联表：tables 的键为表别名，值为 table 表名及 “本表属性名:已联表的属性名” 联表条件，第一个为主表
	 * @param base - 租户
	 * @param dto - 加入各表的属性（带表别名）
	 * @param tables - 联表
	 * @param left - left/inner
	 * @return 联表SQL，无法联表时为空
	 */
	public String joinTable(Object base, Map<String, String> dto, Map<String, Map<String, String>> tables, String left) {
		String sql = "";
		// Tables are joined in the iteration order of tables, so callers pass an ordered map and
		// the first entry becomes the FROM table.
		for (String key : tables.keySet()) {
			// The entry is copied before table is removed, so the caller's map, even an immutable
			// one, is left as it was.
			Map<String, String> join = new HashMap<>(tables.get(key));
			String table = join.remove("table");
			Map<String, String> cols = getDto(table);
			// A table with no model rows, or any table after the first with no join condition,
			// makes the whole result empty.
			if (cols.isEmpty() || (sql.length() > 0 && join.isEmpty())) {
				return "";
			}
			String on = "";
			for (String alias : join.keySet()) {
				// The right side has to be in dto already, from the caller or an earlier table:
				// condition jRef:dId on table b gives ON b.J_REF=a.D_ID once table a has added dId
				// -> a.D_ID.
				String col = dto.get(join.get(alias));
				if (col == null || !cols.containsKey(alias)) {
					return "";
				}
				on += (on.length() > 0 ? " AND " : " ON ") + key + '.' + cols.get(alias) + '=' + col;
			}
			if (sql.length() > 0) {
				// left is upper-cased only from the second table on, so it has to be non-null
				// whenever more than one table is given.
				sql += ' ' + left.toUpperCase() + " JOIN ";
			}
			sql += getTable(base, table) + ' ' + key + on;
			for (String alias : cols.keySet()) {
				// putIfAbsent keeps the first owner of a property, so a later table with the same
				// alias does not replace the earlier column.
				dto.putIfAbsent(alias, key + '.' + cols.get(alias));
			}
		}
		return sql;
	}

	/**
	 * 查询条件，并校验分页 limit（“行数”或“起始,行数”）
	 */
	public Map<String, Object> setArgsAndCond(Map<String, String> args, Map<String, String> dto,
			Map<String, Object> where, Map<String, String> order) {
		// Keeps limit only as digits or digits,digits, such as 10 or 0,10; anything else, null
		// included, is removed from the caller's args.
		if (!utils.isMatch(args.get("limit"), "\\d+(,\\d+)?")) {
			args.remove("limit");
		}
		return setCondition(dto, where, order);
	}

	/**
	 * 由属性名生成查询字段（fields）、字段条件（where）及排序（order）
	 */
	public Map<String, Object> setCondition(Map<String, String> dto, Map<String, Object> where, Map<String, String> order) {
		Map<String, Object> cond = new HashMap<>(), map = new HashMap<>();
		String fields = "", sort = "";
		for (String key : dto.keySet()) {
			// dId -> D_ID gives D_ID AS `dId`; the leading comma is stripped below.
			fields += "," + dto.get(key) + " AS `" + key + '`';
		}
		if (where != null) {
			for (String key : where.keySet()) {
				// Where keys with no dto entry are skipped, so only model-known columns reach SQL;
				// their values pass through unchanged.
				if (dto.containsKey(key)) {
					map.put(dto.get(key), where.get(key));
				}
			}
		}
		if (order != null) {
			for (String key : order.keySet()) {
				if (dto.containsKey(key)) {
					// Only desc, in any case, sorts descending: {dId: desc} gives D_ID DESC, and
					// any other value sorts ascending.
					sort += "," + dto.get(key) + ("desc".equalsIgnoreCase(order.get(key)) ? " DESC" : "");
				}
			}
		}
		cond.put("fields", fields.replaceFirst(",", ""));
		cond.put("where", map);
		if (sort.length() > 0) {
			cond.put("order", sort.substring(1));
		}
		return cond;
	}

	/**
	 * 按条件计数，table 已含租户库名
	 */
	public int count(Object base, String table, Map<String, Object> cond) {
		return aolaiDao.count(table, cond);
	}

	/**
	 * 新增一条记录，dupl 时替换主键相同的记录
	 */
	public Map<String, String> addRecord(Object base, String table, Map<String, String> dto, Map<String, Object> data, boolean dupl) {
		Map<String, Object> map = new HashMap<>();
		for (String key : data.keySet()) {
			// Unknown properties are dropped; if none remain, status 2 is returned and nothing is
			// written.
			if (dto.containsKey(key)) {
				map.put(dto.get(key), data.get(key));
			}
		}
		if (map.isEmpty()) {
			return utils.result("2");
		}
		// REPLACE writes a whole new row, so columns absent from data do not keep their old
		// values.
		aolaiDao.insert(dupl ? "REPLACE" : "INSERT", getTable(base, table), map);
		return utils.success();
	}

	public Map<String, String> addRecord(Object base, String table, Map<String, Object> data, boolean dupl) {
		return addRecord(base, table, getDto(table), data, dupl);
	}

	/**
	 * 新增多条记录：base, table, dupl, items（JSON数组）
	 */
	public Map<String, String> batchAdd(Map<String, String> items) {
		String table = items.get("table");
		Map<String, String> dto = getDto(table);
		Map<String, String> result = utils.result("2");
		// Text that fails to parse gives no items. Each item is written on its own, and the
		// returned status is that of the last item, or 2 when there are none.
		for (Map<String, Object> data : utils.<Map<String, Object>>json2List(items.get("items"))) {
			result = addRecord(items.get("base"), table, dto, data, "true".equals(items.get("dupl")));
		}
		return result;
	}

	/**
	 * 按条件删除，无有效条件时不删除
	 */
	public Map<String, String> delete(Object base, String table, Map<String, String> dto, Map<String, Object> where,
			Map<String, String> order) {
		Map<String, Object> cond = setCondition(dto, where, order);
		// An empty or unknown filter returns status 2 here, so aolaiDao.delete is never called
		// without a where condition.
		if (((Map<?, ?>) cond.get("where")).isEmpty()) {
			return utils.result("2");
		}
		aolaiDao.delete(getTable(base, table), cond);
		return utils.success();
	}

	public Map<String, String> batchDelete(Object base, String table, Map<String, String> dto,
			List<Map<String, Object>> list, Map<String, String> order) {
		Map<String, String> result = utils.result("2");
		// The result returned is that of the last condition map, or 2 for an empty list.
		for (Map<String, Object> where : list) {
			result = delete(base, table, dto, where, order);
		}
		return result;
	}

	public Map<String, String> batchDelete(Object base, String table, List<Map<String, Object>> list) {
		return batchDelete(base, table, getDto(table), list, null);
	}

	public List<Map<String, String>> findList(String table, Map<String, Object> where) {
		return findList(null, table, getDto(table), where, null);
	}

	private List<Map<String, String>> findList(Object base, String table, Map<String, String> dto,
			Map<String, Object> where, Map<String, String> order) {
		Map<String, String> args = new HashMap<>();
		args.put("table", getTable(base, table));
		return aolaiDao.findList(args, setCondition(dto, where, order));
	}

	/**
	 * 查询一条记录，含接口 uriKey 的扩展字段；无记录时为空
	 */
	public Map<String, String> findOne(String table, Map<String, Object> where, String uriKey) {
		// Extension fields go in first and table properties are added over them, so a table
		// property wins over an extension field with the same alias.
		Map<String, String> dto = getMetaDto(null, uriKey);
		dto.putAll(getDto(table));
		Map<String, String> args = new HashMap<>();
		args.put("table", table);
		Map<String, String> one = aolaiDao.findOne(args, setCondition(dto, where, null));
		return one == null ? new HashMap<>() : one;
	}

	/**
	 * 角色参数：appCode, compId, dutyId，先取用户的，再取请求参数
	 */
	public Map<String, Object> getRoleParams(Map<String, Object> params, Map<String, String> user) {
		Map<String, Object> map = new HashMap<>();
		for (String key : new String[] { "appCode", "compId", "dutyId" }) {
			// User compId empty and params compId c1 give c1; a key missing from both ends up as
			// null.
			map.put(key, utils.isEmpty(user.get(key)) ? params.get(key) : user.get(key));
		}
		return map;
	}
}
