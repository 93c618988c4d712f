package kd.mmc.mrp.model.table;

import java.io.Serializable;

/**
 * 扩展数据表
 * The table of the org relations or of the material's business objects that the environment
 * creates and hands out.
 */
public class ExtendDataTable implements Serializable {

    private static final long serialVersionUID = 1L;

}
