/*
 * Integration tests that run AolaiService against the configured database and Redis. Each test
 * writes model rows, creates tables from them, inserts rows and checks queries, paging, joins and
 * extension fields. clean runs after every test and drops both tables, removes the model rows kept
 * in metas and deletes FIELD rows for uri a, so tests do not see each other's data.
 */
package cn.ps1.aolai.service;

import static org.junit.jupiter.api.Assertions.*;

import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
@AutoConfigureMockMvc
public class AolaiServiceTest {

	@Autowired
	private AolaiService aolai;

	private List<Map<String, Object>> metas = new ArrayList<>();

	/** 模型行：table, field, alias, type, null, i18n, pkey */
	private void meta(String... v) {
		Map<String, Object> row = new HashMap<>();
		String[] keys = { "table", "field", "alias", "type", "null", "i18n", "pkey" };
		for (int i = 0; i < keys.length; i++) {
			row.put(keys[i], v[i]);
		}
		row.put("name", v[2]);
		row.put("width", "60");
		row.put("default", "");
		// sort is the row's position in metas, so columns come back in the order meta was called.
		row.put("sort", String.valueOf(metas.size()));
		assertEquals("1", aolai.addMeta(row, true).get("status"));
		metas.add(row);
	}

	/**
	 * Takes key and value pairs in insertion order; map equality compares entries only, so order
	 * does not matter in the asserts.
	 */
	private Map<String, Object> map(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	@AfterEach
	public void clean() {
		aolai.dropTable(null, "TDEMO");
		aolai.dropTable(null, "TJOIN");
		aolai.delMeta(metas);
		aolai.batchDelete(null, "FIELD", Collections.singletonList(map("fieldUri", "a")));
	}

	@Test
	public void createQueryAndDrop() {
		meta("TDEMO", "D_ID", "dId", "INT", "1", "0", "1");
		meta("TDEMO", "D_NAME", "dName", "VARCHAR(32)", "0", "1", "0");
		meta("TDEMO", "D_KIND", "dKind", "CHAR(1)", "1", "0", "0");
		aolai.createTable(null, "TDEMO");
		assertTrue(aolai.tableExists(null, "TDEMO"));
		assertTrue(aolai.getMetaTable().contains("TDEMO"));
		List<Map<String, String>> cols = aolai.getColumns(null, "TDEMO", null);
		// The i18n field D_NAME expands to one column per locale, ZH then EN under the default
		// locales.
		assertEquals("[D_ID, D_NAME_ZH, D_NAME_EN, D_KIND]", cols.stream().map(c -> c.get("Field")).toList().toString());
		assertEquals("PRI", cols.get(0).get("Key"));
		for (int i = 1; i <= 3; i++) {
			aolai.addRecord(null, "TDEMO", map("dId", i, "dName_ZH", "名" + i, "dName_EN", "N" + i, "dKind", i == 2 ? "y" : "x"), false);
		}
		// REPLACE on dId 3 with only dKind leaves that row without names, and the paging check
		// below relies on that.
		assertEquals("1", aolai.addRecord(null, "TDEMO", map("dId", 3, "dKind", "x"), true).get("status"));

		Map<String, String> args = new HashMap<>();
		args.put("table", "TDEMO");
		args.put("limit", "0,1");
		// Rows 1 and 3 have dKind x, so total is 2; descending dId with limit 0,1 returns only row
		// 3, without names.
		Map<String, Object> page = aolai.queryList(args, map("dKind", "x"), Collections.singletonMap("dId", "desc"));
		assertEquals(2, page.get("total"));
		assertEquals(List.of(map("dId", 3, "dKind", "x")), page.get("items"));
		assertEquals("N1", aolai.queryOne("TDEMO", "x", map("dId", 1)).get("dName_EN"));
		assertEquals(3L, aolai.query("SELECT COUNT(*) n FROM TDEMO").get(0).get("n"));

		aolai.dropTable(null, "TDEMO");
		assertFalse(aolai.tableExists(null, "TDEMO"));
		// A table name containing a semicolon has to be rejected with FailedException.
		assertThrows(FailedException.class, () -> aolai.createTable(null, "T;DROP"));
	}

	@Test
	public void joinedQueries() {
		meta("TDEMO", "D_ID", "dId", "INT", "1", "0", "1");
		meta("TDEMO", "D_NAME", "dName", "VARCHAR(32)", "0", "0", "0");
		meta("TJOIN", "J_ID", "jId", "INT", "1", "0", "1");
		meta("TJOIN", "J_REF", "jRef", "INT", "0", "0", "0");
		aolai.createTable(null, "TDEMO");
		aolai.createTable(null, "TJOIN");
		for (int i = 1; i <= 3; i++) {
			aolai.addRecord(null, "TDEMO", map("dId", i, "dName", "n" + i), false);
		}
		aolai.addRecord(null, "TJOIN", map("jId", 9, "jRef", 2), false);
		// extName for interface a is a SQL expression over alias a, so it only works where TDEMO
		// is joined as a.
		aolai.addRecord(null, "FIELD", map("fieldUri", "a", "fieldAlias", "extName", "fieldCol", "UPPER(a.D_NAME)"), true);
		// Clears cached extension mappings so the new FIELD row is read.
		aolai.redis.delKeys("m.*");

		Map<String, Map<String, String>> tables = new LinkedHashMap<>();
		// An immutable map is fine for a because joinTable copies each entry; b stays mutable so
		// its join condition can be set and changed.
		tables.put("a", Collections.singletonMap("table", "TDEMO"));
		tables.put("b", new HashMap<>(Collections.singletonMap("table", "TJOIN")));
		tables.get("b").put("jRef", "dId");
		Map<String, String> order = Collections.singletonMap("dId", "asc");
		// On a left join, the TJOIN row with jRef 2 matches only dId 2, so row 1 has no jId or
		// jRef, and total counts all 3 TDEMO rows.
		Map<String, Object> left = aolai.queryList(null, tables, "a", map(), order, "0,2");
		assertEquals(3, left.get("total"));
		assertEquals(List.of(map("dId", 1, "dName", "n1", "extName", "N1"),
				map("dId", 2, "dName", "n2", "extName", "N2", "jId", 9, "jRef", 2)), left.get("items"));
		Map<String, Object> inner = aolai.queryList(null, tables, "a", map("dName", "n2"), order, "inner", null);
		assertEquals(1, inner.get("total"));
		tables.get("b").put("jRef", "noSuch");
		// noSuch is not a known property, so joinTable returns an empty join and the query finds
		// nothing.
		assertEquals(0, aolai.queryList(null, tables, "a", map(), order, null).get("total"));
	}
}
