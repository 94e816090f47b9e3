/*
 * Java binding for the RenderScript script rgb2rgba, loaded from bitcode that rgb2rgbaBitCode
 * supplies. Synchronized setters push three values into script slots 0 to 2 and cache each one for
 * its getter: the source allocation grgb, the unsigned 32-bit width gW and the height gH.
 * forEach_RGB2RGBA launches kernel 1 over an output allocation of four unsigned bytes per cell and
 * passes no input allocation.
 */
package com.jalvolix.ar;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_rgb2rgba extends ScriptC {
    private static final String __rs_resource_name = "rgb2rgba";
    // Constructor
    public  ScriptC_rgb2rgba(RenderScript rs) {
        // ScriptC loads the resource by name and uses whichever bitcode fits the process's pointer
        // width.
        super(rs, __rs_resource_name, rgb2rgbaBitCode.getBitCode32(), rgb2rgbaBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        __U32 = Element.U32(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __ALLOCATION;
    private Element __U8_4;
    private Element __U32;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_U32;
    private final static int mExportVarIdx_grgb = 0;
    private Allocation mExportVar_grgb;
    public synchronized void set_grgb(Allocation v) {
        setVar(mExportVarIdx_grgb, v);
        mExportVar_grgb = v;
    }

    public Allocation get_grgb() {
        return mExportVar_grgb;
    }

    public Script.FieldID getFieldID_grgb() {
        return createFieldID(mExportVarIdx_grgb, null);
    }

    private final static int mExportVarIdx_gW = 1;
    private long mExportVar_gW;
    public synchronized void set_gW(long v) {
        // One four-byte FieldPacker serves both gW and gH, and it is reset first so it never
        // carries an old value. Both setters synchronize on this object, so they cannot use the
        // packer at the same time.
        if (__rs_fp_U32!=null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        // addU32 rejects values outside 0 to 4294967295 with IllegalArgumentException, so a
        // negative width fails here before any slot changes.
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_gW, __rs_fp_U32);
        mExportVar_gW = v;
    }

    public long get_gW() {
        return mExportVar_gW;
    }

    public Script.FieldID getFieldID_gW() {
        return createFieldID(mExportVarIdx_gW, null);
    }

    private final static int mExportVarIdx_gH = 2;
    private long mExportVar_gH;
    public synchronized void set_gH(long v) {
        if (__rs_fp_U32!=null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_gH, __rs_fp_U32);
        mExportVar_gH = v;
    }

    public long get_gH() {
        return mExportVar_gH;
    }

    public Script.FieldID getFieldID_gH() {
        return createFieldID(mExportVarIdx_gH, null);
    }

    private final static int mExportForEachIdx_RGB2RGBA = 1;
    public Script.KernelID getKernelID_RGB2RGBA() {
        // 58 is the kernel signature
        return createKernelID(mExportForEachIdx_RGB2RGBA, 58, null, null);
    }

    public void forEach_RGB2RGBA(Allocation aout) {
        // Null launch options make the kernel cover every cell of aout.
        forEach_RGB2RGBA(aout, null);
    }

    public void forEach_RGB2RGBA(Allocation aout, Script.LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // The input argument is null, so the launch walks only the cells of aout.
        forEach(mExportForEachIdx_RGB2RGBA, (Allocation) null, aout, null, sc);
    }

}
