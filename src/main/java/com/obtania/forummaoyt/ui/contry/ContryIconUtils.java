/*
 * Resolves drawable icon resource ids for places from three static lookup tables, all filled once
 * when the class is initialised. The private table is keyed by two-letter uppercase codes and is
 * read only through getIconByCountryCode. That method falls back to R.mipmap.icon_country_default
 * on a null or empty code, or on a missing or non-positive entry. The two public maps keep their
 * insertion order: one is keyed by '+'-prefixed digit strings, the other by mostly lower-case
 * English place names. Other code reads or iterates these two maps directly. Many keys across the
 * tables point at the same resource id, so an id alone does not identify one key.
 */
package com.obtania.forummaoyt.ui.contry;

import com.obtania.forummaoyt.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only static state and one static method. All three tables are built in the static block
 * below, and nothing in the class removes entries after that. The two public maps can still be
 * changed by any caller.
 */
public class ContryIconUtils {
    /**
     * Backs getIconByCountryCode. Static initialisers run in textual order, so this field
     * initialiser runs before the static block below and the map exists when the block starts
     * filling it. The map is written only inside that block, and the JVM finishes class
     * initialisation before any thread can use the method, so later reads see the complete table.
     */
    private static final Map<String, Integer> countryCodeAndIcon= new HashMap<>();
    /**
     * Looks up an icon id by exact key in countryCodeAndIcon only; EMPTY_ICON_MAP and ICON_MAP are
     * never consulted here. The match is case-sensitive: 'US' returns the coutry_1 id, while 'us'
     * finds nothing and yields the default. A key in another format, such as '+86' or 'china',
     * also misses and returns R.mipmap.icon_country_default. Callers holding keys like those must
     * read the public maps themselves. The result is always a plain int, never null.
     */
    public static int getIconByCountryCode(String code){
        // Null is tested first so length() is never called on a null reference. The empty string
        // is rejected too, since no key matches it. A string of spaces has a non-zero length and
        // passes this guard; it then misses the lookup and gets the default at the next check.
        if (code == null || code.length() <= 0){
            return R.mipmap.icon_country_default;
        }
        // HashMap.get returns null for an absent key. Keeping the result as Integer rather than
        // int lets that null be tested; assigning it straight to an int would auto-unbox it and
        // throw.
        Integer iconInt = countryCodeAndIcon.get(code);
        // Null covers any code not put in the static block. The non-positive test also treats a
        // stored 0 or negative value as no icon. Every value put below is a generated R.mipmap id,
        // and those are positive, so with the current entries only the null branch leads here.
        if (iconInt == null || iconInt <= 0){
            return  R.mipmap.icon_country_default;
        }
        // Auto-unboxes the Integer. This line is reached only after the null check above, so the
        // unboxing cannot throw.
        return iconInt;
    }
    /**
     * Public, static and not final. It is assigned once in the static block, but any code can
     * reassign the field or put, remove or clear entries. All readers share the same instance, so
     * such changes are seen everywhere. As a LinkedHashMap it iterates keys in the order the block
     * inserts them, not in sorted numeric order.
     */
    public static LinkedHashMap<String ,Integer> EMPTY_ICON_MAP;
    /**
     * Follows the same sharing and mutability rules as EMPTY_ICON_MAP and is also
     * insertion-ordered. Keys are English place names matched exactly, case included. Most are
     * lower-case, but a few are not, so callers must use each key as written.
     */
    public static LinkedHashMap<String ,Integer> ICON_MAP;
    static {
        // The static block fills countryCodeAndIcon first, then builds EMPTY_ICON_MAP, then
        // ICON_MAP. Only 'CA' points at R.mipmap.canada. 'US' and ICON_MAP's 'canada' key both use
        // coutry_1, a separate resource. Changing the canada drawable therefore affects only
        // look-ups of 'CA'.
        countryCodeAndIcon.put("CA",R.mipmap.canada);
        countryCodeAndIcon.put("AG",R.mipmap.coutry_1268);
        countryCodeAndIcon.put("AI",R.mipmap.coutry_1264);
        countryCodeAndIcon.put("AR",R.mipmap.coutry_54);
        countryCodeAndIcon.put("AM",R.mipmap.coutry_374);
        countryCodeAndIcon.put("AW",R.mipmap.coutry_297);
        countryCodeAndIcon.put("AU",R.mipmap.coutry_61);
        countryCodeAndIcon.put("AT",R.mipmap.coutry_43);
        countryCodeAndIcon.put("AZ",R.mipmap.coutry_994);
        countryCodeAndIcon.put("BS",R.mipmap.coutry_1242);
        countryCodeAndIcon.put("BH",R.mipmap.coutry_973);
        countryCodeAndIcon.put("BD",R.mipmap.coutry_880);
        countryCodeAndIcon.put("BB",R.mipmap.coutry_1246);
        countryCodeAndIcon.put("BY",R.mipmap.coutry_375);
        countryCodeAndIcon.put("BE",R.mipmap.coutry_32);
        countryCodeAndIcon.put("BZ",R.mipmap.coutry_501);
        countryCodeAndIcon.put("BJ",R.mipmap.coutry_229);
        countryCodeAndIcon.put("BM",R.mipmap.coutry_1441);
        countryCodeAndIcon.put("BT",R.mipmap.coutry_975);
        countryCodeAndIcon.put("BO",R.mipmap.coutry_591);
        countryCodeAndIcon.put("BA",R.mipmap.coutry_387);
        countryCodeAndIcon.put("BW",R.mipmap.coutry_267);
        countryCodeAndIcon.put("BR",R.mipmap.coutry_55);
        countryCodeAndIcon.put("BN",R.mipmap.coutry_673);
        countryCodeAndIcon.put("BG",R.mipmap.coutry_359);
        countryCodeAndIcon.put("BF",R.mipmap.coutry_226);
        countryCodeAndIcon.put("BI",R.mipmap.coutry_257);
        // Entries here are not in strict alphabetical order; 'KH' sits among the C codes. Order
        // has no effect on HashMap lookups. However, putting a code that is already present
        // silently replaces its earlier value, so search the whole block before adding a code.
        countryCodeAndIcon.put("KH",R.mipmap.coutry_855);
        countryCodeAndIcon.put("CM",R.mipmap.coutry_237);
        countryCodeAndIcon.put("CV",R.mipmap.coutry_238);
        countryCodeAndIcon.put("KY",R.mipmap.coutry_1345);
        countryCodeAndIcon.put("CF",R.mipmap.coutry_236);
        countryCodeAndIcon.put("TD",R.mipmap.coutry_235);
        countryCodeAndIcon.put("CL",R.mipmap.coutry_56);
        // 'CN' uses coutry_86, and 'HK', 'MO' and 'TW' further down map to the same resource. All
        // four therefore return an identical id, and a caller cannot tell them apart from the
        // result.
        countryCodeAndIcon.put("CN",R.mipmap.coutry_86);
        countryCodeAndIcon.put("CO",R.mipmap.coutry_57);
        countryCodeAndIcon.put("KM",R.mipmap.coutry_269);
        countryCodeAndIcon.put("CG",R.mipmap.coutry_242);
        countryCodeAndIcon.put("CD",R.mipmap.coutry_243);
        countryCodeAndIcon.put("CK",R.mipmap.coutry_682);
        countryCodeAndIcon.put("CR",R.mipmap.coutry_506);
        countryCodeAndIcon.put("CI",R.mipmap.coutry_225);
        countryCodeAndIcon.put("HR",R.mipmap.coutry_385);
        countryCodeAndIcon.put("CU",R.mipmap.coutry_53);
        countryCodeAndIcon.put("CY",R.mipmap.coutry_357);
        countryCodeAndIcon.put("CZ",R.mipmap.coutry_420);
        countryCodeAndIcon.put("DK",R.mipmap.coutry_45);
        countryCodeAndIcon.put("DJ",R.mipmap.coutry_253);
        countryCodeAndIcon.put("DM",R.mipmap.coutry_1767);
        countryCodeAndIcon.put("EC",R.mipmap.coutry_593);
        countryCodeAndIcon.put("EG",R.mipmap.coutry_20);
        countryCodeAndIcon.put("SV",R.mipmap.coutry_503);
        countryCodeAndIcon.put("GQ",R.mipmap.coutry_240);
        countryCodeAndIcon.put("ER",R.mipmap.coutry_291);
        countryCodeAndIcon.put("EE",R.mipmap.coutry_372);
        countryCodeAndIcon.put("ET",R.mipmap.coutry_251);
        countryCodeAndIcon.put("FO",R.mipmap.coutry_298);
        countryCodeAndIcon.put("FJ",R.mipmap.coutry_679);
        countryCodeAndIcon.put("FI",R.mipmap.coutry_358);
        countryCodeAndIcon.put("FR",R.mipmap.coutry_33);
        countryCodeAndIcon.put("GF",R.mipmap.coutry_594);
        countryCodeAndIcon.put("PF",R.mipmap.coutry_689);
        countryCodeAndIcon.put("GA",R.mipmap.coutry_241);
        countryCodeAndIcon.put("GM",R.mipmap.coutry_220);
        countryCodeAndIcon.put("GE",R.mipmap.coutry_995);
        countryCodeAndIcon.put("DE",R.mipmap.coutry_49);
        countryCodeAndIcon.put("GH",R.mipmap.coutry_233);
        countryCodeAndIcon.put("GI",R.mipmap.coutry_350);
        countryCodeAndIcon.put("GR",R.mipmap.coutry_30);
        countryCodeAndIcon.put("GD",R.mipmap.coutry_1473);
        countryCodeAndIcon.put("GU",R.mipmap.coutry_1671);
        countryCodeAndIcon.put("GT",R.mipmap.coutry_502);
        // 'GG' shares coutry_44 with 'IM', 'JE' and 'GB'. Because values repeat, this table cannot
        // be inverted into an id-to-code map without losing keys: an inverted map would keep only
        // whichever of these four codes was written last.
        countryCodeAndIcon.put("GG",R.mipmap.coutry_44);
        countryCodeAndIcon.put("GN",R.mipmap.coutry_224);
        countryCodeAndIcon.put("GW",R.mipmap.coutry_245);
        countryCodeAndIcon.put("GY",R.mipmap.coutry_592);
        countryCodeAndIcon.put("HT",R.mipmap.coutry_509);
        countryCodeAndIcon.put("HN",R.mipmap.coutry_504);
        countryCodeAndIcon.put("HK",R.mipmap.coutry_86);
        countryCodeAndIcon.put("HU",R.mipmap.coutry_36);
        countryCodeAndIcon.put("IS",R.mipmap.coutry_354);
        countryCodeAndIcon.put("IN",R.mipmap.coutry_91);
        countryCodeAndIcon.put("ID",R.mipmap.coutry_62);
        countryCodeAndIcon.put("IR",R.mipmap.coutry_98);
        countryCodeAndIcon.put("IQ",R.mipmap.coutry_964);
        countryCodeAndIcon.put("IE",R.mipmap.coutry_353);
        countryCodeAndIcon.put("IM",R.mipmap.coutry_44);
        countryCodeAndIcon.put("IL",R.mipmap.coutry_972);
        // 'IT' and 'VA' further down both resolve to coutry_39.
        countryCodeAndIcon.put("IT",R.mipmap.coutry_39);
        countryCodeAndIcon.put("JM",R.mipmap.coutry_1876);
        countryCodeAndIcon.put("JP",R.mipmap.coutry_81);
        countryCodeAndIcon.put("JE",R.mipmap.coutry_44);
        countryCodeAndIcon.put("JO",R.mipmap.coutry_962);
        // 'KZ' and 'RU' both resolve to coutry_7, the same resource ICON_MAP stores under
        // 'kazakstan'.
        countryCodeAndIcon.put("KZ",R.mipmap.coutry_7);
        countryCodeAndIcon.put("KE",R.mipmap.coutry_254);
        countryCodeAndIcon.put("KI",R.mipmap.coutry_686);
        countryCodeAndIcon.put("KP",R.mipmap.coutry_850);
        countryCodeAndIcon.put("KR",R.mipmap.coutry_82);
        countryCodeAndIcon.put("KW",R.mipmap.coutry_965);
        countryCodeAndIcon.put("LA",R.mipmap.coutry_856);
        countryCodeAndIcon.put("LV",R.mipmap.coutry_371);
        countryCodeAndIcon.put("LB",R.mipmap.coutry_961);
        countryCodeAndIcon.put("LS",R.mipmap.coutry_266);
        countryCodeAndIcon.put("LR",R.mipmap.coutry_231);
        countryCodeAndIcon.put("LY",R.mipmap.coutry_218);
        countryCodeAndIcon.put("LI",R.mipmap.coutry_423);
        countryCodeAndIcon.put("LT",R.mipmap.coutry_370);
        countryCodeAndIcon.put("LU",R.mipmap.coutry_352);
        countryCodeAndIcon.put("MO",R.mipmap.coutry_86);
        countryCodeAndIcon.put("MK",R.mipmap.coutry_389);
        countryCodeAndIcon.put("MG",R.mipmap.coutry_261);
        countryCodeAndIcon.put("MW",R.mipmap.coutry_265);
        countryCodeAndIcon.put("MY",R.mipmap.coutry_60);
        countryCodeAndIcon.put("MV",R.mipmap.coutry_960);
        countryCodeAndIcon.put("ML",R.mipmap.coutry_223);
        countryCodeAndIcon.put("MT",R.mipmap.coutry_356);
        countryCodeAndIcon.put("MH",R.mipmap.coutry_692);
        countryCodeAndIcon.put("MQ",R.mipmap.coutry_596);
        countryCodeAndIcon.put("MR",R.mipmap.coutry_222);
        countryCodeAndIcon.put("MU",R.mipmap.coutry_230);
        // 'YT' shares coutry_262 with 'RE'. ICON_MAP lists only 'reunion' for that resource, and
        // EMPTY_ICON_MAP lists only '+262'.
        countryCodeAndIcon.put("YT",R.mipmap.coutry_262);
        countryCodeAndIcon.put("MX",R.mipmap.coutry_52);
        countryCodeAndIcon.put("FM",R.mipmap.coutry_691);
        countryCodeAndIcon.put("MD",R.mipmap.coutry_373);
        countryCodeAndIcon.put("MC",R.mipmap.coutry_377);
        countryCodeAndIcon.put("MN",R.mipmap.coutry_976);
        countryCodeAndIcon.put("ME",R.mipmap.coutry_382);
        countryCodeAndIcon.put("MS",R.mipmap.coutry_1664);
        // 'MA' and 'EH' further down share coutry_212.
        countryCodeAndIcon.put("MA",R.mipmap.coutry_212);
        countryCodeAndIcon.put("MZ",R.mipmap.coutry_258);
        countryCodeAndIcon.put("MM",R.mipmap.coutry_95);
        countryCodeAndIcon.put("NA",R.mipmap.coutry_264);
        countryCodeAndIcon.put("NR",R.mipmap.coutry_674);
        countryCodeAndIcon.put("NP",R.mipmap.coutry_977);
        countryCodeAndIcon.put("NL",R.mipmap.coutry_31);
        // 'NZ' and 'PN' share coutry_64, so both return the same id.
        countryCodeAndIcon.put("NZ",R.mipmap.coutry_64);
        countryCodeAndIcon.put("NI",R.mipmap.coutry_505);
        countryCodeAndIcon.put("NE",R.mipmap.coutry_227);
        countryCodeAndIcon.put("NG",R.mipmap.coutry_234);
        countryCodeAndIcon.put("MP",R.mipmap.coutry_1670);
        // 'NO' and 'SJ' share coutry_47.
        countryCodeAndIcon.put("NO",R.mipmap.coutry_47);
        countryCodeAndIcon.put("OM",R.mipmap.coutry_968);
        countryCodeAndIcon.put("PK",R.mipmap.coutry_92);
        countryCodeAndIcon.put("PW",R.mipmap.coutry_680);
        countryCodeAndIcon.put("PS",R.mipmap.coutry_970);
        countryCodeAndIcon.put("PA",R.mipmap.coutry_507);
        countryCodeAndIcon.put("PG",R.mipmap.coutry_675);
        countryCodeAndIcon.put("PY",R.mipmap.coutry_595);
        countryCodeAndIcon.put("PE",R.mipmap.coutry_51);
        countryCodeAndIcon.put("PH",R.mipmap.coutry_63);
        countryCodeAndIcon.put("PN",R.mipmap.coutry_64);
        countryCodeAndIcon.put("PL",R.mipmap.coutry_48);
        countryCodeAndIcon.put("PT",R.mipmap.coutry_351);
        countryCodeAndIcon.put("PR",R.mipmap.coutry_1787);
        countryCodeAndIcon.put("QA",R.mipmap.coutry_974);
        countryCodeAndIcon.put("RE",R.mipmap.coutry_262);
        countryCodeAndIcon.put("RO",R.mipmap.coutry_40);
        countryCodeAndIcon.put("RU",R.mipmap.coutry_7);
        countryCodeAndIcon.put("RW",R.mipmap.coutry_250);
        countryCodeAndIcon.put("KN",R.mipmap.coutry_1869);
        countryCodeAndIcon.put("LC",R.mipmap.coutry_1758);
        countryCodeAndIcon.put("VC",R.mipmap.coutry_1784);
        countryCodeAndIcon.put("WS",R.mipmap.coutry_685);
        countryCodeAndIcon.put("SM",R.mipmap.coutry_378);
        countryCodeAndIcon.put("ST",R.mipmap.coutry_239);
        countryCodeAndIcon.put("SA",R.mipmap.coutry_966);
        countryCodeAndIcon.put("SN",R.mipmap.coutry_221);
        countryCodeAndIcon.put("RS",R.mipmap.coutry_381);
        countryCodeAndIcon.put("SC",R.mipmap.coutry_248);
        countryCodeAndIcon.put("SL",R.mipmap.coutry_232);
        countryCodeAndIcon.put("SG",R.mipmap.coutry_65);
        countryCodeAndIcon.put("SK",R.mipmap.coutry_421);
        countryCodeAndIcon.put("SI",R.mipmap.coutry_386);
        countryCodeAndIcon.put("SB",R.mipmap.coutry_677);
        countryCodeAndIcon.put("SO",R.mipmap.coutry_252);
        countryCodeAndIcon.put("ZA",R.mipmap.coutry_27);
        countryCodeAndIcon.put("ES",R.mipmap.coutry_34);
        countryCodeAndIcon.put("LK",R.mipmap.coutry_94);
        countryCodeAndIcon.put("SD",R.mipmap.coutry_249);
        countryCodeAndIcon.put("SR",R.mipmap.coutry_597);
        countryCodeAndIcon.put("SJ",R.mipmap.coutry_47);
        countryCodeAndIcon.put("SZ",R.mipmap.coutry_268);
        countryCodeAndIcon.put("SE",R.mipmap.coutry_46);
        countryCodeAndIcon.put("CH",R.mipmap.coutry_41);
        countryCodeAndIcon.put("SY",R.mipmap.coutry_963);
        countryCodeAndIcon.put("TW",R.mipmap.coutry_86);
        countryCodeAndIcon.put("TJ",R.mipmap.coutry_992);
        countryCodeAndIcon.put("TZ",R.mipmap.coutry_255);
        countryCodeAndIcon.put("TH",R.mipmap.coutry_66);
        countryCodeAndIcon.put("TL",R.mipmap.coutry_670);
        countryCodeAndIcon.put("TG",R.mipmap.coutry_228);
        countryCodeAndIcon.put("TO",R.mipmap.coutry_676);
        countryCodeAndIcon.put("TT",R.mipmap.coutry_1868);
        countryCodeAndIcon.put("TN",R.mipmap.coutry_216);
        countryCodeAndIcon.put("TR",R.mipmap.coutry_90);
        countryCodeAndIcon.put("TM",R.mipmap.coutry_993);
        countryCodeAndIcon.put("TV",R.mipmap.coutry_688);
        countryCodeAndIcon.put("UG",R.mipmap.coutry_256);
        countryCodeAndIcon.put("UA",R.mipmap.coutry_380);
        countryCodeAndIcon.put("AE",R.mipmap.coutry_971);
        countryCodeAndIcon.put("GB",R.mipmap.coutry_44);
        // 'US' resolves to coutry_1, the same resource EMPTY_ICON_MAP stores under '+1' and
        // ICON_MAP under 'canada'.
        countryCodeAndIcon.put("US",R.mipmap.coutry_1);
        countryCodeAndIcon.put("UY",R.mipmap.coutry_598);
        countryCodeAndIcon.put("UZ",R.mipmap.coutry_998);
        countryCodeAndIcon.put("VU",R.mipmap.coutry_678);
        countryCodeAndIcon.put("VA",R.mipmap.coutry_39);
        countryCodeAndIcon.put("VE",R.mipmap.coutry_58);
        countryCodeAndIcon.put("VN",R.mipmap.coutry_84);
        countryCodeAndIcon.put("EH",R.mipmap.coutry_212);
        countryCodeAndIcon.put("YE",R.mipmap.coutry_967);
        countryCodeAndIcon.put("ZM",R.mipmap.coutry_260);
        // Last entry of countryCodeAndIcon. Resources such as coutry_93, coutry_213 and coutry_244
        // appear only in the public maps, so no two-letter code returns them from
        // getIconByCountryCode.
        countryCodeAndIcon.put("ZW",R.mipmap.coutry_263);

        // Keyed by '+' followed by the same digits that end each resource name, apart from the
        // shared coutry_86 entries noted below. Look-ups must include the '+': '86' alone finds
        // nothing. The map is built from scratch here during class initialisation.
        EMPTY_ICON_MAP = new LinkedHashMap<>();
        // Insertion order from this line on is the iteration order. Keys run mostly in ascending
        // numeric order, but not strictly.
        EMPTY_ICON_MAP.put("+1", R.mipmap.coutry_1);
        EMPTY_ICON_MAP.put("+7", R.mipmap.coutry_7);
        EMPTY_ICON_MAP.put("+20", R.mipmap.coutry_20);
        EMPTY_ICON_MAP.put("+27", R.mipmap.coutry_27);
        EMPTY_ICON_MAP.put("+30", R.mipmap.coutry_30);
        EMPTY_ICON_MAP.put("+31", R.mipmap.coutry_31);
        EMPTY_ICON_MAP.put("+32", R.mipmap.coutry_32);
        EMPTY_ICON_MAP.put("+33", R.mipmap.coutry_33);
        EMPTY_ICON_MAP.put("+34", R.mipmap.coutry_34);
        EMPTY_ICON_MAP.put("+36", R.mipmap.coutry_36);
        EMPTY_ICON_MAP.put("+39", R.mipmap.coutry_39);
        EMPTY_ICON_MAP.put("+40", R.mipmap.coutry_40);
        EMPTY_ICON_MAP.put("+41", R.mipmap.coutry_41);
        EMPTY_ICON_MAP.put("+43", R.mipmap.coutry_43);
        EMPTY_ICON_MAP.put("+44", R.mipmap.coutry_44);
        EMPTY_ICON_MAP.put("+45", R.mipmap.coutry_45);
        EMPTY_ICON_MAP.put("+46", R.mipmap.coutry_46);
        EMPTY_ICON_MAP.put("+47", R.mipmap.coutry_47);
        EMPTY_ICON_MAP.put("+48", R.mipmap.coutry_48);
        EMPTY_ICON_MAP.put("+49", R.mipmap.coutry_49);
        EMPTY_ICON_MAP.put("+51", R.mipmap.coutry_51);
        EMPTY_ICON_MAP.put("+52", R.mipmap.coutry_52);
        EMPTY_ICON_MAP.put("+53", R.mipmap.coutry_53);
        EMPTY_ICON_MAP.put("+54", R.mipmap.coutry_54);
        EMPTY_ICON_MAP.put("+55", R.mipmap.coutry_55);
        EMPTY_ICON_MAP.put("+56", R.mipmap.coutry_56);
        EMPTY_ICON_MAP.put("+57", R.mipmap.coutry_57);
        EMPTY_ICON_MAP.put("+58", R.mipmap.coutry_58);
        EMPTY_ICON_MAP.put("+60", R.mipmap.coutry_60);
        EMPTY_ICON_MAP.put("+61", R.mipmap.coutry_61);
        EMPTY_ICON_MAP.put("+62", R.mipmap.coutry_62);
        EMPTY_ICON_MAP.put("+63", R.mipmap.coutry_63);
        EMPTY_ICON_MAP.put("+64", R.mipmap.coutry_64);
        EMPTY_ICON_MAP.put("+65", R.mipmap.coutry_65);
        EMPTY_ICON_MAP.put("+66", R.mipmap.coutry_66);
        EMPTY_ICON_MAP.put("+81", R.mipmap.coutry_81);
        EMPTY_ICON_MAP.put("+82", R.mipmap.coutry_82);
        EMPTY_ICON_MAP.put("+84", R.mipmap.coutry_84);
        // '+86' stores coutry_86. '+852', '+853' and '+886' below store the same id.
        EMPTY_ICON_MAP.put("+86", R.mipmap.coutry_86);
        EMPTY_ICON_MAP.put("+90", R.mipmap.coutry_90);
        EMPTY_ICON_MAP.put("+91", R.mipmap.coutry_91);
        EMPTY_ICON_MAP.put("+92", R.mipmap.coutry_92);
        EMPTY_ICON_MAP.put("+93", R.mipmap.coutry_93);
        EMPTY_ICON_MAP.put("+94", R.mipmap.coutry_94);
        EMPTY_ICON_MAP.put("+95", R.mipmap.coutry_95);
        EMPTY_ICON_MAP.put("+98", R.mipmap.coutry_98);
        EMPTY_ICON_MAP.put("+212", R.mipmap.coutry_212);
        EMPTY_ICON_MAP.put("+213", R.mipmap.coutry_213);
        EMPTY_ICON_MAP.put("+216", R.mipmap.coutry_216);
        EMPTY_ICON_MAP.put("+218", R.mipmap.coutry_218);
        EMPTY_ICON_MAP.put("+220", R.mipmap.coutry_220);
        EMPTY_ICON_MAP.put("+221", R.mipmap.coutry_221);
        EMPTY_ICON_MAP.put("+222", R.mipmap.coutry_222);
        EMPTY_ICON_MAP.put("+223", R.mipmap.coutry_223);
        EMPTY_ICON_MAP.put("+224", R.mipmap.coutry_224);
        EMPTY_ICON_MAP.put("+225", R.mipmap.coutry_225);
        EMPTY_ICON_MAP.put("+226", R.mipmap.coutry_226);
        EMPTY_ICON_MAP.put("+227", R.mipmap.coutry_227);
        EMPTY_ICON_MAP.put("+228", R.mipmap.coutry_228);
        EMPTY_ICON_MAP.put("+229", R.mipmap.coutry_229);
        EMPTY_ICON_MAP.put("+230", R.mipmap.coutry_230);
        EMPTY_ICON_MAP.put("+231", R.mipmap.coutry_231);
        EMPTY_ICON_MAP.put("+232", R.mipmap.coutry_232);
        EMPTY_ICON_MAP.put("+233", R.mipmap.coutry_233);
        EMPTY_ICON_MAP.put("+234", R.mipmap.coutry_234);
        EMPTY_ICON_MAP.put("+235", R.mipmap.coutry_235);
        EMPTY_ICON_MAP.put("+236", R.mipmap.coutry_236);
        EMPTY_ICON_MAP.put("+237", R.mipmap.coutry_237);
        EMPTY_ICON_MAP.put("+238", R.mipmap.coutry_238);
        EMPTY_ICON_MAP.put("+239", R.mipmap.coutry_239);
        EMPTY_ICON_MAP.put("+240", R.mipmap.coutry_240);
        // '+998' is inserted between '+240' and '+241', so iteration returns it at this position
        // rather than near the other 99x keys. Moving this line changes iteration order but not
        // what get returns.
        EMPTY_ICON_MAP.put("+998", R.mipmap.coutry_998);
        EMPTY_ICON_MAP.put("+241", R.mipmap.coutry_241);
        EMPTY_ICON_MAP.put("+242", R.mipmap.coutry_242);
        EMPTY_ICON_MAP.put("+243", R.mipmap.coutry_243);
        EMPTY_ICON_MAP.put("+244", R.mipmap.coutry_244);
        EMPTY_ICON_MAP.put("+245", R.mipmap.coutry_245);
        EMPTY_ICON_MAP.put("+247", R.mipmap.coutry_247);
        EMPTY_ICON_MAP.put("+248", R.mipmap.coutry_248);
        EMPTY_ICON_MAP.put("+249", R.mipmap.coutry_249);
        EMPTY_ICON_MAP.put("+250", R.mipmap.coutry_250);
        EMPTY_ICON_MAP.put("+251", R.mipmap.coutry_251);
        EMPTY_ICON_MAP.put("+252", R.mipmap.coutry_252);
        EMPTY_ICON_MAP.put("+253", R.mipmap.coutry_253);
        EMPTY_ICON_MAP.put("+254", R.mipmap.coutry_254);
        EMPTY_ICON_MAP.put("+255", R.mipmap.coutry_255);
        EMPTY_ICON_MAP.put("+256", R.mipmap.coutry_256);
        EMPTY_ICON_MAP.put("+257", R.mipmap.coutry_257);
        EMPTY_ICON_MAP.put("+258", R.mipmap.coutry_258);
        EMPTY_ICON_MAP.put("+260", R.mipmap.coutry_260);
        EMPTY_ICON_MAP.put("+261", R.mipmap.coutry_261);
        EMPTY_ICON_MAP.put("+262", R.mipmap.coutry_262);
        EMPTY_ICON_MAP.put("+263", R.mipmap.coutry_263);
        EMPTY_ICON_MAP.put("+264", R.mipmap.coutry_264);
        EMPTY_ICON_MAP.put("+265", R.mipmap.coutry_265);
        EMPTY_ICON_MAP.put("+266", R.mipmap.coutry_266);
        EMPTY_ICON_MAP.put("+267", R.mipmap.coutry_267);
        EMPTY_ICON_MAP.put("+268", R.mipmap.coutry_268);
        EMPTY_ICON_MAP.put("+297", R.mipmap.coutry_297);
        EMPTY_ICON_MAP.put("+298", R.mipmap.coutry_298);
        EMPTY_ICON_MAP.put("+327", R.mipmap.coutry_327);
        EMPTY_ICON_MAP.put("+331", R.mipmap.coutry_331);
        EMPTY_ICON_MAP.put("+350", R.mipmap.coutry_350);
        EMPTY_ICON_MAP.put("+351", R.mipmap.coutry_351);
        EMPTY_ICON_MAP.put("+352", R.mipmap.coutry_352);
        EMPTY_ICON_MAP.put("+353", R.mipmap.coutry_353);
        EMPTY_ICON_MAP.put("+354", R.mipmap.coutry_354);
        EMPTY_ICON_MAP.put("+355", R.mipmap.coutry_355);
        EMPTY_ICON_MAP.put("+356", R.mipmap.coutry_356);
        EMPTY_ICON_MAP.put("+357", R.mipmap.coutry_357);
        EMPTY_ICON_MAP.put("+358", R.mipmap.coutry_358);
        EMPTY_ICON_MAP.put("+359", R.mipmap.coutry_359);
        EMPTY_ICON_MAP.put("+370", R.mipmap.coutry_370);
        EMPTY_ICON_MAP.put("+371", R.mipmap.coutry_371);
        EMPTY_ICON_MAP.put("+372", R.mipmap.coutry_372);
        EMPTY_ICON_MAP.put("+373", R.mipmap.coutry_373);
        EMPTY_ICON_MAP.put("+374", R.mipmap.coutry_374);
        EMPTY_ICON_MAP.put("+375", R.mipmap.coutry_375);
        EMPTY_ICON_MAP.put("+376", R.mipmap.coutry_376);
        EMPTY_ICON_MAP.put("+377", R.mipmap.coutry_377);
        EMPTY_ICON_MAP.put("+378", R.mipmap.coutry_378);
        EMPTY_ICON_MAP.put("+379", R.mipmap.coutry_379);
        EMPTY_ICON_MAP.put("+380", R.mipmap.coutry_380);
        EMPTY_ICON_MAP.put("+381", R.mipmap.coutry_381);
        EMPTY_ICON_MAP.put("+382", R.mipmap.coutry_382);
        EMPTY_ICON_MAP.put("+386", R.mipmap.coutry_386);
        EMPTY_ICON_MAP.put("+387", R.mipmap.coutry_387);
        EMPTY_ICON_MAP.put("+389", R.mipmap.coutry_389);
        EMPTY_ICON_MAP.put("+420", R.mipmap.coutry_420);
        EMPTY_ICON_MAP.put("+421", R.mipmap.coutry_421);
        EMPTY_ICON_MAP.put("+423", R.mipmap.coutry_423);
        EMPTY_ICON_MAP.put("+501", R.mipmap.coutry_501);
        EMPTY_ICON_MAP.put("+502", R.mipmap.coutry_502);
        EMPTY_ICON_MAP.put("+503", R.mipmap.coutry_503);
        EMPTY_ICON_MAP.put("+504", R.mipmap.coutry_504);
        EMPTY_ICON_MAP.put("+505", R.mipmap.coutry_505);
        EMPTY_ICON_MAP.put("+506", R.mipmap.coutry_506);
        EMPTY_ICON_MAP.put("+507", R.mipmap.coutry_507);
        EMPTY_ICON_MAP.put("+509", R.mipmap.coutry_509);
        EMPTY_ICON_MAP.put("+591", R.mipmap.coutry_591);
        EMPTY_ICON_MAP.put("+592", R.mipmap.coutry_592);
        EMPTY_ICON_MAP.put("+593", R.mipmap.coutry_593);
        EMPTY_ICON_MAP.put("+594", R.mipmap.coutry_594);
        EMPTY_ICON_MAP.put("+595", R.mipmap.coutry_595);
        EMPTY_ICON_MAP.put("+596", R.mipmap.coutry_596);
        EMPTY_ICON_MAP.put("+597", R.mipmap.coutry_597);
        EMPTY_ICON_MAP.put("+598", R.mipmap.coutry_598);
        EMPTY_ICON_MAP.put("+599", R.mipmap.coutry_599);
        EMPTY_ICON_MAP.put("+673", R.mipmap.coutry_673);
        EMPTY_ICON_MAP.put("+674", R.mipmap.coutry_674);
        EMPTY_ICON_MAP.put("+675", R.mipmap.coutry_675);
        EMPTY_ICON_MAP.put("+676", R.mipmap.coutry_676);
        EMPTY_ICON_MAP.put("+677", R.mipmap.coutry_677);
        EMPTY_ICON_MAP.put("+678", R.mipmap.coutry_678);
        EMPTY_ICON_MAP.put("+679", R.mipmap.coutry_679);
        EMPTY_ICON_MAP.put("+682", R.mipmap.coutry_682);
        EMPTY_ICON_MAP.put("+684", R.mipmap.coutry_684);
        EMPTY_ICON_MAP.put("+685", R.mipmap.coutry_685);
        EMPTY_ICON_MAP.put("+686", R.mipmap.coutry_686);
        EMPTY_ICON_MAP.put("+689", R.mipmap.coutry_689);
        EMPTY_ICON_MAP.put("+850", R.mipmap.coutry_850);
        // '+852' and '+853' reuse coutry_86 instead of a resource named after their own digits.
        // This matches the 'HK' and 'MO' entries of countryCodeAndIcon.
        EMPTY_ICON_MAP.put("+852", R.mipmap.coutry_86);
        EMPTY_ICON_MAP.put("+853", R.mipmap.coutry_86);
        EMPTY_ICON_MAP.put("+855", R.mipmap.coutry_855);
        EMPTY_ICON_MAP.put("+856", R.mipmap.coutry_856);
        EMPTY_ICON_MAP.put("+880", R.mipmap.coutry_880);
        // '+886' likewise reuses coutry_86, as 'TW' does in countryCodeAndIcon.
        EMPTY_ICON_MAP.put("+886", R.mipmap.coutry_86);
        EMPTY_ICON_MAP.put("+960", R.mipmap.coutry_960);
        EMPTY_ICON_MAP.put("+961", R.mipmap.coutry_961);
        EMPTY_ICON_MAP.put("+962", R.mipmap.coutry_962);
        EMPTY_ICON_MAP.put("+963", R.mipmap.coutry_963);
        EMPTY_ICON_MAP.put("+964", R.mipmap.coutry_964);
        EMPTY_ICON_MAP.put("+965", R.mipmap.coutry_965);
        EMPTY_ICON_MAP.put("+966", R.mipmap.coutry_966);
        EMPTY_ICON_MAP.put("+967", R.mipmap.coutry_967);
        EMPTY_ICON_MAP.put("+968", R.mipmap.coutry_968);
        EMPTY_ICON_MAP.put("+971", R.mipmap.coutry_971);
        EMPTY_ICON_MAP.put("+972", R.mipmap.coutry_972);
        EMPTY_ICON_MAP.put("+973", R.mipmap.coutry_973);
        EMPTY_ICON_MAP.put("+974", R.mipmap.coutry_974);
        EMPTY_ICON_MAP.put("+975", R.mipmap.coutry_975);
        EMPTY_ICON_MAP.put("+976", R.mipmap.coutry_976);
        EMPTY_ICON_MAP.put("+977", R.mipmap.coutry_977);
        EMPTY_ICON_MAP.put("+992", R.mipmap.coutry_992);
        EMPTY_ICON_MAP.put("+993", R.mipmap.coutry_993);
        EMPTY_ICON_MAP.put("+994", R.mipmap.coutry_994);
        EMPTY_ICON_MAP.put("+995", R.mipmap.coutry_995);
        // The four-digit keys come last, so in iteration they are far from '+1'. They are distinct
        // string keys, and nothing here splits a longer prefix into a shorter one: '+1242' and
        // '+1' are unrelated entries.
        EMPTY_ICON_MAP.put("+1242", R.mipmap.coutry_1242);
        EMPTY_ICON_MAP.put("+1246", R.mipmap.coutry_1246);
        EMPTY_ICON_MAP.put("+1264", R.mipmap.coutry_1264);
        EMPTY_ICON_MAP.put("+1268", R.mipmap.coutry_1268);
        EMPTY_ICON_MAP.put("+1345", R.mipmap.coutry_1345);
        EMPTY_ICON_MAP.put("+1441", R.mipmap.coutry_1441);
        EMPTY_ICON_MAP.put("+1664", R.mipmap.coutry_1664);
        EMPTY_ICON_MAP.put("+1670", R.mipmap.coutry_1670);
        EMPTY_ICON_MAP.put("+1671", R.mipmap.coutry_1671);
        EMPTY_ICON_MAP.put("+1758", R.mipmap.coutry_1758);
        EMPTY_ICON_MAP.put("+1784", R.mipmap.coutry_1784);
        EMPTY_ICON_MAP.put("+1787", R.mipmap.coutry_1787);
        // '+1473' follows '+1787', so the four-digit keys are not in numeric order, and iteration
        // reflects this placement.
        EMPTY_ICON_MAP.put("+1473", R.mipmap.coutry_1473);
        EMPTY_ICON_MAP.put("+1868", R.mipmap.coutry_1868);
        EMPTY_ICON_MAP.put("+1876", R.mipmap.coutry_1876);
        // '+1809' is the last key inserted. Putting an existing key again would replace its value
        // but keep its original position, because LinkedHashMap orders keys by first insertion.
        EMPTY_ICON_MAP.put("+1809", R.mipmap.coutry_1809);

        // Maps English names to the same coutry_ resources used above. It is built after
        // EMPTY_ICON_MAP, so both maps are filled by the time class initialisation ends.
        ICON_MAP = new LinkedHashMap<>();
        // 'canada' is the first key and uses coutry_1. The 'CA' entry of countryCodeAndIcon uses
        // R.mipmap.canada instead, so the two look-ups return different ids.
        ICON_MAP.put("canada",R.mipmap.coutry_1); //加拿大
        ICON_MAP.put("kazakstan",R.mipmap.coutry_7);
        ICON_MAP.put("egypt",R.mipmap.coutry_20);//埃及
        ICON_MAP.put("south africa",R.mipmap.coutry_27);//南非
        ICON_MAP.put("greece",R.mipmap.coutry_30);//希腊
        ICON_MAP.put("netherlands",R.mipmap.coutry_31);//荷兰
        ICON_MAP.put("belgium",R.mipmap.coutry_32);//比利时
        ICON_MAP.put("france",R.mipmap.coutry_33);//法国
        ICON_MAP.put("spain",R.mipmap.coutry_34);//西班牙
        ICON_MAP.put("hungary",R.mipmap.coutry_36);//匈牙利
        ICON_MAP.put("italy",R.mipmap.coutry_39);//意大利
        ICON_MAP.put("romania",R.mipmap.coutry_40);//罗马尼亚
        ICON_MAP.put("switzerland",R.mipmap.coutry_41);//瑞士
        ICON_MAP.put("austria",R.mipmap.coutry_43);//奥地利
        ICON_MAP.put("united kingdom",R.mipmap.coutry_44);//英国
        ICON_MAP.put("denmark",R.mipmap.coutry_45);//丹麦
        // Keys are matched exactly, so this entry answers only to 'Sweden' with a capital S. A
        // lower-cased lookup such as 'sweden' gets null from get.
        ICON_MAP.put("Sweden",R.mipmap.coutry_46);//瑞典
        ICON_MAP.put("norway",R.mipmap.coutry_47);//挪威
        ICON_MAP.put("poland",R.mipmap.coutry_48);//波兰
        ICON_MAP.put("germany",R.mipmap.coutry_49);//德国
        ICON_MAP.put("peru",R.mipmap.coutry_51);//秘鲁
        ICON_MAP.put("mexico",R.mipmap.coutry_52);//墨西哥
        ICON_MAP.put("cuba",R.mipmap.coutry_53);//古巴
        ICON_MAP.put("argentina",R.mipmap.coutry_54);//阿根廷
        ICON_MAP.put("brazil",R.mipmap.coutry_55);//巴西
        ICON_MAP.put("chile",R.mipmap.coutry_56);//智利
        ICON_MAP.put("colombia",R.mipmap.coutry_57);//哥伦比亚
        ICON_MAP.put("venezuela",R.mipmap.coutry_58);//委内瑞拉
        ICON_MAP.put("malaysia",R.mipmap.coutry_60);//马来西亚
        ICON_MAP.put("australia",R.mipmap.coutry_61);//澳大利亚
        ICON_MAP.put("indonesia",R.mipmap.coutry_62);//印度尼西亚
        ICON_MAP.put("philippines",R.mipmap.coutry_63);//菲律宾
        ICON_MAP.put("new zealand",R.mipmap.coutry_64);//新西兰
        ICON_MAP.put("singapore",R.mipmap.coutry_65);//新加坡
        ICON_MAP.put("thailand",R.mipmap.coutry_66);//泰国
        ICON_MAP.put("japan",R.mipmap.coutry_81);//日本
        ICON_MAP.put("korea",R.mipmap.coutry_82);//韩国
        ICON_MAP.put("vietnam",R.mipmap.coutry_84);//越南
        ICON_MAP.put("china",R.mipmap.coutry_86);//中国
        ICON_MAP.put("turkey",R.mipmap.coutry_90);//土耳其
        ICON_MAP.put("india",R.mipmap.coutry_91);//印度
        ICON_MAP.put("pakistan",R.mipmap.coutry_92);//巴基斯坦
        ICON_MAP.put("afghanistan",R.mipmap.coutry_93);//阿富汗
        // Like 'Sweden', this key mixes cases, so callers that convert names to lower case before
        // a lookup will miss it.
        ICON_MAP.put("sriLanka",R.mipmap.coutry_94);//斯里兰卡
        ICON_MAP.put("burma",R.mipmap.coutry_95);//缅甸
        ICON_MAP.put("iran",R.mipmap.coutry_98);//伊朗
        ICON_MAP.put("morocco",R.mipmap.coutry_212); //摩洛哥
        ICON_MAP.put("algeria",R.mipmap.coutry_213); //阿尔及利亚
        ICON_MAP.put("tunisia",R.mipmap.coutry_216); //突尼斯
        ICON_MAP.put("libya",R.mipmap.coutry_218); //利比亚
        ICON_MAP.put("gambia",R.mipmap.coutry_220); //冈比亚
        ICON_MAP.put("senegal",R.mipmap.coutry_221); //塞内加尔
        ICON_MAP.put("mali",R.mipmap.coutry_223); //马里
        ICON_MAP.put("guinea",R.mipmap.coutry_224); //几内亚
        ICON_MAP.put("ivory coast",R.mipmap.coutry_225); //象牙海岸
        ICON_MAP.put("burkina faso",R.mipmap.coutry_226); //布基纳法索
        ICON_MAP.put("niger",R.mipmap.coutry_227); //尼日尔
        ICON_MAP.put("togo",R.mipmap.coutry_228); //多哥
        ICON_MAP.put("benin",R.mipmap.coutry_229); //贝宁
        ICON_MAP.put("mauritius",R.mipmap.coutry_230); //毛里求斯
        ICON_MAP.put("liberia",R.mipmap.coutry_231); //利比里亚
        ICON_MAP.put("sierra leone",R.mipmap.coutry_232); //塞拉利昂
        ICON_MAP.put("ghana",R.mipmap.coutry_233); //加纳
        ICON_MAP.put("nigeria",R.mipmap.coutry_234); //尼日利亚
        ICON_MAP.put("chad",R.mipmap.coutry_235); //乍得
        ICON_MAP.put("central african republic",R.mipmap.coutry_236); //中非共和国
        ICON_MAP.put("cameroon",R.mipmap.coutry_237); //喀麦隆
        ICON_MAP.put("sao tome and principe",R.mipmap.coutry_239); //圣多美和普林西比
        // 'uzbekistan' sits between 'sao tome and principe' and 'gabon'. This mirrors where '+998'
        // sits in EMPTY_ICON_MAP, so both maps iterate it at the same relative spot.
        ICON_MAP.put("uzbekistan",R.mipmap.coutry_998); //乌兹别克斯坦
        ICON_MAP.put("gabon",R.mipmap.coutry_241); //加蓬
        ICON_MAP.put("republic of the congo",R.mipmap.coutry_242); //刚果
        ICON_MAP.put("democratic republic of the congo",R.mipmap.coutry_243); //扎伊尔
        ICON_MAP.put("angola",R.mipmap.coutry_244); //安哥拉
        ICON_MAP.put("ascension",R.mipmap.coutry_247); //阿森松
        ICON_MAP.put("seychelles",R.mipmap.coutry_248); //塞舌尔
        ICON_MAP.put("sudan",R.mipmap.coutry_249); //苏丹
        ICON_MAP.put("ethiopia",R.mipmap.coutry_251); //埃塞俄比亚
        ICON_MAP.put("somali",R.mipmap.coutry_252); //索马里
        ICON_MAP.put("djibouti",R.mipmap.coutry_253); //吉布提
        ICON_MAP.put("kenya",R.mipmap.coutry_254); //肯尼亚
        ICON_MAP.put("tanzania",R.mipmap.coutry_255); //坦桑尼亚
        ICON_MAP.put("uganda",R.mipmap.coutry_256); //乌干达
        ICON_MAP.put("burundi",R.mipmap.coutry_257); //布隆迪
        ICON_MAP.put("mozambique",R.mipmap.coutry_258); //莫桑比克
        ICON_MAP.put("zambia",R.mipmap.coutry_260); //赞比亚
        ICON_MAP.put("madagascar",R.mipmap.coutry_261); //马达加斯加
        ICON_MAP.put("reunion",R.mipmap.coutry_262); //留尼汪
        ICON_MAP.put("zimbabwe",R.mipmap.coutry_263); //辛巴威
        ICON_MAP.put("namibia",R.mipmap.coutry_264); //纳米比亚
        ICON_MAP.put("malawi",R.mipmap.coutry_265); //马拉维
        ICON_MAP.put("lesotho",R.mipmap.coutry_266); //莱索托
        ICON_MAP.put("botswana",R.mipmap.coutry_267); //博茨瓦纳
        ICON_MAP.put("swaziland",R.mipmap.coutry_268); //斯威士兰
        ICON_MAP.put("gibraltar",R.mipmap.coutry_350); //直布罗陀
        ICON_MAP.put("portugal",R.mipmap.coutry_351); //葡萄牙
        ICON_MAP.put("luxembourg",R.mipmap.coutry_352); //卢森堡
        ICON_MAP.put("ireland",R.mipmap.coutry_353); //爱尔兰
        ICON_MAP.put("iceland",R.mipmap.coutry_354); //冰岛
        ICON_MAP.put("malta",R.mipmap.coutry_356); //马耳他
        ICON_MAP.put("cyprus",R.mipmap.coutry_357); //塞浦路斯
        ICON_MAP.put("finland",R.mipmap.coutry_358); //芬兰
        ICON_MAP.put("bulgaria",R.mipmap.coutry_359); //保加利亚
        ICON_MAP.put("lithuania",R.mipmap.coutry_370); //立陶宛
        ICON_MAP.put("latvia",R.mipmap.coutry_371); //拉脱维亚
        ICON_MAP.put("estonia",R.mipmap.coutry_372); //爱沙尼亚
        ICON_MAP.put("moldova",R.mipmap.coutry_373); //摩尔多瓦
        ICON_MAP.put("armenia",R.mipmap.coutry_374); //亚美尼亚
        ICON_MAP.put("belarus",R.mipmap.coutry_375); //白俄罗斯
        ICON_MAP.put("andorra",R.mipmap.coutry_376); //安道尔
        ICON_MAP.put("monaco",R.mipmap.coutry_377); //摩纳哥
        ICON_MAP.put("san marino",R.mipmap.coutry_378); //圣马力诺
        ICON_MAP.put("ukraine",R.mipmap.coutry_380); //乌克兰
        ICON_MAP.put("yugoslavia",R.mipmap.coutry_381); //南斯拉夫
        ICON_MAP.put("slovenia",R.mipmap.coutry_386); //斯洛文尼亚
        ICON_MAP.put("czech republic",R.mipmap.coutry_420); //捷克
        ICON_MAP.put("slovakia",R.mipmap.coutry_421); //斯洛伐克
        ICON_MAP.put("liechtenstein",R.mipmap.coutry_423); //列支敦斯登
        ICON_MAP.put("belize",R.mipmap.coutry_501); //伯利兹
        ICON_MAP.put("guatemala",R.mipmap.coutry_502); //危地马拉
        // get performs no fuzzy or case-insensitive matching. Keys such as 'ei salvador', 'papua
        // new cuinea' and 'nnpal' must be passed exactly as written here.
        ICON_MAP.put("ei salvador",R.mipmap.coutry_503); //萨尔瓦多
        ICON_MAP.put("honduras",R.mipmap.coutry_504); //洪都拉斯
        ICON_MAP.put("nicaragua",R.mipmap.coutry_505); //尼加拉瓜
        ICON_MAP.put("costa rica",R.mipmap.coutry_506); //哥斯达黎加
        ICON_MAP.put("panama",R.mipmap.coutry_507); //巴拿马
        ICON_MAP.put("haiti",R.mipmap.coutry_509); //海地
        ICON_MAP.put("bolivia",R.mipmap.coutry_591); //玻利维亚
        ICON_MAP.put("guyana",R.mipmap.coutry_592); //圭亚那
        ICON_MAP.put("ecuador",R.mipmap.coutry_593); //厄瓜多尔
        ICON_MAP.put("guiana",R.mipmap.coutry_594); //法属圭亚那
        ICON_MAP.put("paraguay",R.mipmap.coutry_595); //巴拉圭
        ICON_MAP.put("martinique",R.mipmap.coutry_596); //马提尼克
        ICON_MAP.put("suriname",R.mipmap.coutry_597); //苏里南
        ICON_MAP.put("uruguay",R.mipmap.coutry_598); //乌拉圭
        ICON_MAP.put("netheriands antilles",R.mipmap.coutry_599); //荷属安的列斯
        ICON_MAP.put("brunei",R.mipmap.coutry_673); //文莱
        ICON_MAP.put("nauru",R.mipmap.coutry_674); //瑙鲁
        ICON_MAP.put("papua new cuinea",R.mipmap.coutry_675); //巴布亚新几内亚
        ICON_MAP.put("tonga",R.mipmap.coutry_676); //汤加
        ICON_MAP.put("solomon is",R.mipmap.coutry_677); //所罗门
        ICON_MAP.put("fiji",R.mipmap.coutry_679); //斐济
        ICON_MAP.put("cook is",R.mipmap.coutry_682); //库克群岛
        ICON_MAP.put("samoa eastern",R.mipmap.coutry_684); //东萨摩亚
        ICON_MAP.put("samoa western",R.mipmap.coutry_685); //西萨摩亚
        ICON_MAP.put("french polynesia",R.mipmap.coutry_689); //法属玻利尼西亚
        ICON_MAP.put("north korea",R.mipmap.coutry_850); //朝鲜
        // 'Hongkong' (capital H), 'macao' and 'taiwan' all reuse coutry_86 like 'china'. This
        // matches the '+852', '+853' and '+886' keys above.
        ICON_MAP.put("Hongkong",R.mipmap.coutry_86); //香港
        ICON_MAP.put("macao",R.mipmap.coutry_86); //澳门
        ICON_MAP.put("kampuchea",R.mipmap.coutry_855); //柬埔寨
        ICON_MAP.put("laos",R.mipmap.coutry_856); //老挝
        ICON_MAP.put("bangladesh",R.mipmap.coutry_880); //孟加拉国
        ICON_MAP.put("taiwan",R.mipmap.coutry_86); //台湾
        ICON_MAP.put("maldives",R.mipmap.coutry_960); //马尔代夫
        ICON_MAP.put("lebanon",R.mipmap.coutry_961); //黎巴嫩
        ICON_MAP.put("jordan",R.mipmap.coutry_962); //约旦
        ICON_MAP.put("syria",R.mipmap.coutry_963); //叙利亚
        ICON_MAP.put("iraq",R.mipmap.coutry_964); //伊拉克
        ICON_MAP.put("kuwait",R.mipmap.coutry_965); //科威特
        ICON_MAP.put("saudi arabia",R.mipmap.coutry_966); //沙特阿拉伯
        ICON_MAP.put("yemen",R.mipmap.coutry_967); //也门
        ICON_MAP.put("oman",R.mipmap.coutry_968); //阿曼
        ICON_MAP.put("united arab emirates",R.mipmap.coutry_971); //阿联酋
        ICON_MAP.put("israel",R.mipmap.coutry_972); //以色列
        ICON_MAP.put("bahrain",R.mipmap.coutry_973); //巴林
        ICON_MAP.put("qatar",R.mipmap.coutry_974); //卡塔尔
        ICON_MAP.put("mongolia",R.mipmap.coutry_976); //蒙古
        ICON_MAP.put("nnpal",R.mipmap.coutry_977); //尼泊尔
        ICON_MAP.put("tajikstan",R.mipmap.coutry_992); //塔吉克斯坦
        ICON_MAP.put("turkmenistan",R.mipmap.coutry_993); //土库曼斯坦
        ICON_MAP.put("azerbaijan",R.mipmap.coutry_994); //阿塞拜疆
        ICON_MAP.put("georgia",R.mipmap.coutry_995); //格鲁吉亚
        ICON_MAP.put("bahamas",R.mipmap.coutry_1242); //巴哈马
        ICON_MAP.put("barbados",R.mipmap.coutry_1246); //巴巴多斯
        ICON_MAP.put("anguilla",R.mipmap.coutry_1264); //安圭拉岛
        ICON_MAP.put("antigua and barbuda",R.mipmap.coutry_1268); //安提瓜和巴布达
        ICON_MAP.put("cayman is",R.mipmap.coutry_1345); //开曼岛
        ICON_MAP.put("bermuda is",R.mipmap.coutry_1441); //百慕大群岛
        ICON_MAP.put("montserrat is",R.mipmap.coutry_1664); //蒙特塞拉特岛
        ICON_MAP.put("mariana is",R.mipmap.coutry_1670); //马利亚纳群岛
        ICON_MAP.put("guam",R.mipmap.coutry_1671); //关岛
        ICON_MAP.put("saint lueia",R.mipmap.coutry_1758); //圣卢西亚
        ICON_MAP.put("saint vincent",R.mipmap.coutry_1784); //圣文森特岛
        ICON_MAP.put("puerto rico",R.mipmap.coutry_1787); //波多黎各
        ICON_MAP.put("grenada",R.mipmap.coutry_1473); //格林纳达
        ICON_MAP.put("trinidad and tobago",R.mipmap.coutry_1868); //特立尼达和多巴哥
        ICON_MAP.put("jamaica",R.mipmap.coutry_1876); //牙买加
        // Final entry, so 'dominica rep' is the last key in iteration. Its coutry_1809 resource
        // also appears under '+1809', but under no key of countryCodeAndIcon.
        ICON_MAP.put("dominica rep",R.mipmap.coutry_1809); //多米尼加共和国
    }
}
