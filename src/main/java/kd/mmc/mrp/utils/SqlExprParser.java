package kd.mmc.mrp.utils;

import kd.bos.algo.sql.Parser;

/**
 * Parses the field formulas and filter expressions of a data source's field transfer.
 */
public class SqlExprParser extends Parser {
}
