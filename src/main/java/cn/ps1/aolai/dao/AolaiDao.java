/*
 * MyBatis mapper whose SQL is kept outside Java. GmetaService fills the inputs: the target table
 * goes under args or table, and cond comes from setCondition with column-aliased fields, a
 * column-to-value where map and an optional order string.
 */
package cn.ps1.aolai.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 数据访问，SQL见 AolaiDao.xml
 * cond: fields 查询字段，where 字段条件，order 排序
 */
@Mapper
public interface AolaiDao {

	List<Map<String, String>> findList(@Param("args") Map<String, String> args, @Param("cond") Map<String, Object> cond);

	Map<String, String> findOne(@Param("args") Map<String, String> args, @Param("cond") Map<String, Object> cond);

	int count(@Param("table") String table, @Param("cond") Map<String, Object> cond);

	/**
	 * verb is used as the statement keyword; GmetaService sends INSERT or REPLACE, with data
	 * mapping column names to values.
	 */
	int insert(@Param("verb") String verb, @Param("table") String table, @Param("data") Map<String, Object> data);

	int delete(@Param("table") String table, @Param("cond") Map<String, Object> cond);

	List<Map<String, String>> query(@Param("sql") String sql);

	List<String> showTables(@Param("table") String table);

	List<String> getMetaTable(@Param("table") String table);

	List<Map<String, String>> showColumns(Map<String, String> map);

	void drop(@Param("table") String table);

	void create(Map<String, String> map);
}
