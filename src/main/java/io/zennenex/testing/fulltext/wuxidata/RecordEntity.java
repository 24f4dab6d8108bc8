/*
 * Holds one comma-separated record of twenty fields, parsed by the string constructor, and turns
 * it into an HBase Put under column family f. The constructor also derives DT from the GCSJ time.
 * convertToPut builds a row key from six fields and stores the fields under short qualifiers
 * looked up through the nested Utils class. Integer, char and long values are written as binary
 * and their qualifiers end in #b, while string fields are written as UTF-8 text.
 */
package io.zennenex.testing.fulltext.wuxidata;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class RecordEntity {

	/**
	 * Family that every column written by convertToPut goes under.
	 */
	public static final String COLUMNFAMILY = "f";
	public static final String TABLENAME = "testCBO";

	private String GCXH;
	private String KKBH;
	private String FXLX;
	private String CDH;
	private String GCSJ;
	private String HPZL;
	private String HPHM;
	private String HPYS;
	private int CWKC;
	private int CLSD;
	private String CSYS;
	private String CLPP;
	private String CLLX;
	private String FZHPZL;
	private String FZHPHM;
	private String FZHPYS;
	private String TPLJ;
	private String TP1;
	private String TP2;
	private String TP3;
	private char XXLY;
	private String ZWRKSJ;
	private String NWRKSJ;
	private String BZ;
	/**
	 * Long.MAX_VALUE minus the GCSJ time in epoch milliseconds, so a later time gives a smaller
	 * value: times 1000 and 2000 give MAX-1000 and MAX-2000, and ascending DT order lists the
	 * newest first.
	 */
	private long DT;

	public RecordEntity() {

	}

	/**
	 * 构造方法，接收行数据，解析并赋值
	 * 
	 * @param source
	 */
	public RecordEntity(String source) {
		// The -1 limit keeps trailing empty fields, so "a,b," yields three entries, the last
		// empty; a line with fewer than 20 fields throws ArrayIndexOutOfBoundsException.
		String[] strs = source.split(",", -1);
		this.setGCXH(strs[0]);
		this.setKKBH(strs[1]);
		this.setFXLX(strs[2]);
		this.setCDH(strs[3]);
		this.setGCSJ(strs[4]);
		this.setHPZL(strs[5]);
		this.setHPHM(strs[6]);
		this.setHPYS(strs[7]);
		// Integer.valueOf throws NumberFormatException for a non-numeric or empty field 8 or 9.
		this.setCWKC(Integer.valueOf(strs[8]));
		this.setCLSD(Integer.valueOf(strs[9]));
		this.setCSYS(strs[10]);
		this.setCLPP(strs[11]);
		this.setCLLX(strs[12]);
		this.setFZHPZL(strs[13]);
		this.setFZHPHM(strs[14]);
		this.setFZHPYS(strs[15]);
		// The four picture fields are not read from the input; here they are always empty strings.
		this.setTPLJ("");
		this.setTP1("");
		this.setTP2("");
		this.setTP3("");
		// Only the first character is kept; an empty field 16 throws
		// StringIndexOutOfBoundsException.
		this.setXXLY(strs[16].charAt(0));
		this.setZWRKSJ(strs[17]);
		this.setNWRKSJ(strs[18]);
		this.setBZ(strs[19]);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The format is local, but parsing still runs under the class lock, so constructors on
		// different threads parse one at a time.
		synchronized (RecordEntity.class) {
			try {
				// Surrounding spaces are trimmed; parse needs only a prefix that matches the
				// pattern, and in the default lenient mode out-of-range values roll over, so
				// minute 61 becomes one minute into the next hour.
				Date date = format.parse(this.getGCSJ().trim());
				this.setDT(Long.MAX_VALUE - date.getTime());
			} catch (Exception e) {
				System.out.println("zzzzzzzzzzzzzz  " + this.getGCSJ());
				e.printStackTrace();
				throw new IllegalArgumentException(e);
			}
		}

	}

	/**
	 * 将此实体对象转换为Put
	 * 
	 * @return 行插入Put对象
	 */
	public Put convertToPut() {
		// A new format on each call, used only to stamp the time of conversion into the nwrksj
		// column.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String _NWRKSJ = format.format(new Date());

		// Joins KKBH, GCSJ, FXLX, HPHM, HPZL and CDH with '|', so the values K, T, F, H, Z and C
		// give K|T|F|H|Z|C; GCSJ goes in untrimmed.
		String rowkey = this.getKKBH() + "|" + this.getGCSJ() + "|"
				+ this.getFXLX() + "|" + this.getHPHM() + "|" + this.getHPZL()
				+ "|" + this.getCDH();
		Put put = new Put(Bytes.toBytes(rowkey));
		byte[] columnFamilyBytes = Bytes.toBytes(RecordEntity.COLUMNFAMILY);
		// Each qualifier comes from Utils.getQualifier, which returns null for any name it does
		// not know, so the keys here must match its spelling exactly.
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("gcxh")),
				Bytes.toBytes(this.getGCXH()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("kkbh")),
				Bytes.toBytes(this.getKKBH()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("fxlx")),
				Bytes.toBytes(this.getFXLX()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("cdh")),
				Bytes.toBytes(this.getCDH()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("gcsj")),
				Bytes.toBytes(this.getGCSJ()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("hpzl")),
				Bytes.toBytes(this.getHPZL()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("hphm")),
				Bytes.toBytes(this.getHPHM()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("hpys")),
				Bytes.toBytes(this.getHPYS()));
		// CWKC and CLSD go through Bytes.toBytes(int) and are stored as four big-endian bytes, not
		// as text.
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("cwkc")),
				Bytes.toBytes(this.getCWKC()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("clsd")),
				Bytes.toBytes(this.getCLSD()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("csys")),
				Bytes.toBytes(this.getCSYS()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("clpp")),
				Bytes.toBytes(this.getCLPP()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("cllx")),
				Bytes.toBytes(this.getCLLX()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("fzhpzl")),
				Bytes.toBytes(this.getFZHPZL()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("fzhphm")),
				Bytes.toBytes(this.getFZHPHM()));
		// The lookup key is fzhphys, the spelling Utils maps to p.
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("fzhphys")),
				Bytes.toBytes(this.getFZHPYS()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("tplj")),
				Bytes.toBytes(this.getTPLJ()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("tp1")),
				Bytes.toBytes(this.getTP1()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("tp2")),
				Bytes.toBytes(this.getTP2()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("tp3")),
				Bytes.toBytes(this.getTP3()));
		// XXLY is a char passed to Bytes.toBytes, so it is stored in binary under a #b qualifier
		// rather than as text.
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("xxly")),
				Bytes.toBytes(this.getXXLY()));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("zwrksj")),
				Bytes.toBytes(this.getZWRKSJ()));
		// Stores the conversion time computed above, not the NWRKSJ value parsed from the line.
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("nwrksj")),
				Bytes.toBytes(_NWRKSJ));
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("bz")),
				Bytes.toBytes(this.getBZ()));
		// DT is stored as eight bytes through Bytes.toBytes(long).
		put.add(columnFamilyBytes, Bytes.toBytes(Utils.getQualifier("dt")),
				Bytes.toBytes(this.getDT()));
		return put;
	}

	public String getGCXH() {
		return GCXH;
	}

	public void setGCXH(String gCXH) {
		GCXH = gCXH;
	}

	public String getKKBH() {
		return KKBH;
	}

	public void setKKBH(String kKBH) {
		KKBH = kKBH;
	}

	public String getFXLX() {
		return FXLX;
	}

	public void setFXLX(String fXLX) {
		FXLX = fXLX;
	}

	public String getCDH() {
		return CDH;
	}

	public void setCDH(String cDH) {
		CDH = cDH;
	}

	public String getGCSJ() {
		return GCSJ;
	}

	public void setGCSJ(String gCSJ) {
		GCSJ = gCSJ;
	}

	public String getHPZL() {
		return HPZL;
	}

	public void setHPZL(String hPZL) {
		HPZL = hPZL;
	}

	public String getHPHM() {
		return HPHM;
	}

	public void setHPHM(String hPHM) {
		HPHM = hPHM;
	}

	public String getHPYS() {
		return HPYS;
	}

	public void setHPYS(String hPYS) {
		HPYS = hPYS;
	}

	public int getCWKC() {
		return CWKC;
	}

	public void setCWKC(int cWKC) {
		CWKC = cWKC;
	}

	public int getCLSD() {
		return CLSD;
	}

	public void setCLSD(int cLSD) {
		CLSD = cLSD;
	}

	public String getCSYS() {
		return CSYS;
	}

	public void setCSYS(String cSYS) {
		CSYS = cSYS;
	}

	public String getCLPP() {
		return CLPP;
	}

	public void setCLPP(String cLPP) {
		CLPP = cLPP;
	}

	public String getCLLX() {
		return CLLX;
	}

	public void setCLLX(String cLLX) {
		CLLX = cLLX;
	}

	public String getFZHPZL() {
		return FZHPZL;
	}

	public void setFZHPZL(String fZHPZL) {
		FZHPZL = fZHPZL;
	}

	public String getFZHPHM() {
		return FZHPHM;
	}

	public void setFZHPHM(String fZHPHM) {
		FZHPHM = fZHPHM;
	}

	public String getFZHPYS() {
		return FZHPYS;
	}

	public void setFZHPYS(String fZHPYS) {
		FZHPYS = fZHPYS;
	}

	public String getTPLJ() {
		return TPLJ;
	}

	public void setTPLJ(String tPLJ) {
		TPLJ = tPLJ;
	}

	public String getTP1() {
		return TP1;
	}

	public void setTP1(String tP1) {
		TP1 = tP1;
	}

	public String getTP2() {
		return TP2;
	}

	public void setTP2(String tP2) {
		TP2 = tP2;
	}

	public String getTP3() {
		return TP3;
	}

	public void setTP3(String tP3) {
		TP3 = tP3;
	}

	public char getXXLY() {
		return XXLY;
	}

	public void setXXLY(char xXLY) {
		XXLY = xXLY;
	}

	public String getZWRKSJ() {
		return ZWRKSJ;
	}

	public void setZWRKSJ(String zWRKSJ) {
		ZWRKSJ = zWRKSJ;
	}

	public String getNWRKSJ() {
		return NWRKSJ;
	}

	public void setNWRKSJ(String nWRKSJ) {
		NWRKSJ = nWRKSJ;
	}

	public String getBZ() {
		return BZ;
	}

	public void setBZ(String bZ) {
		BZ = bZ;
	}

	public long getDT() {
		return DT;
	}

	/**
	 * Accepts any value; only the string constructor derives DT from GCSJ.
	 */
	public void setDT(long dT) {
		DT = dT;
	}

	// 根据字段名获取column别名
	public static class Utils {
		public static SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		/**
		 * Maps a lower-case field name to its column qualifier by testing every name in turn. The
		 * names are distinct, so at most one test matches, and any other input, including an
		 * upper-case name, yields null. A null argument throws NullPointerException at the first
		 * equals call.
		 */
		public static String getQualifier(String s) {
			String result = null;
			if (s.equals("gcxh")) {
				result = "a";
			}
			if (s.equals("kkbh")) {
				result = "b";
			}
			if (s.equals("fxlx")) {
				result = "c";
			}
			if (s.equals("cdh")) {
				result = "d";
			}
			if (s.equals("gcsj")) {
				result = "e";
			}
			if (s.equals("hpzl")) {
				result = "f";
			}
			if (s.equals("hphm")) {
				result = "g";
			}
			if (s.equals("hpys")) {
				result = "h";
			}
			// The #b suffix marks the four qualifiers whose values convertToPut writes as binary
			// numbers: cwkc, clsd, xxly and dt.
			if (s.equals("cwkc")) {
				result = "i#b";
			}
			if (s.equals("clsd")) {
				result = "j#b";
			}
			if (s.equals("csys")) {
				result = "k";
			}
			if (s.equals("clpp")) {
				result = "l";
			}
			if (s.equals("cllx")) {
				result = "m";
			}
			if (s.equals("fzhpzl")) {
				result = "n";
			}
			if (s.equals("fzhphm")) {
				result = "o";
			}
			if (s.equals("fzhphys")) {
				result = "p";
			}
			if (s.equals("tplj")) {
				result = "q";
			}
			if (s.equals("tp1")) {
				result = "r";
			}
			if (s.equals("tp2")) {
				result = "s";
			}
			if (s.equals("tp3")) {
				result = "t";
			}
			if (s.equals("xxly")) {
				result = "u#b";
			}
			if (s.equals("zwrksj")) {
				result = "v";
			}
			if (s.equals("nwrksj")) {
				result = "w";
			}
			if (s.equals("bz")) {
				result = "x";
			}
			if (s.equals("dt")) {
				result = "y#b";
			}
			return result;
		}
	}
}
