/*
 * Java binding for the RenderScript script yuv2rgba, loaded from 32- and 64-bit bitcode provided
 * by yuv2rgbaBitCode. Callers set the source allocation gYUV, the unsigned 32-bit width gW and the
 * height gH. They then call forEach_YUV2RGBA, which launches kernel 1 over an output of four
 * unsigned bytes per cell and passes no input allocation. Each setter writes its script slot and
 * keeps a copy that the getter returns.
 */
package com.jalvolix.ar;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_yuv2rgba extends ScriptC {
    private static final String __rs_resource_name = "yuv2rgba";
    // Constructor
    public  ScriptC_yuv2rgba(RenderScript rs) {
        // ScriptC picks the bitcode that matches the process's pointer width.
        super(rs, __rs_resource_name, yuv2rgbaBitCode.getBitCode32(), yuv2rgbaBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        __U32 = Element.U32(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __ALLOCATION;
    private Element __U8_4;
    private Element __U32;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_U32;
    private final static int mExportVarIdx_gYUV = 0;
    private Allocation mExportVar_gYUV;
    public synchronized void set_gYUV(Allocation v) {
        setVar(mExportVarIdx_gYUV, v);
        mExportVar_gYUV = v;
    }

    public Allocation get_gYUV() {
        return mExportVar_gYUV;
    }

    public Script.FieldID getFieldID_gYUV() {
        // The FieldID names slot 0 for other RenderScript APIs, such as ScriptGroup connections.
        return createFieldID(mExportVarIdx_gYUV, null);
    }

    private final static int mExportVarIdx_gW = 1;
    private long mExportVar_gW;
    public synchronized void set_gW(long v) {
        if (__rs_fp_U32!=null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        // addU32 rejects values below 0 or above 4294967295, so a negative width throws before
        // slot 1 changes.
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

    private final static int mExportForEachIdx_YUV2RGBA = 1;
    /**
     * The KernelID lets kernel 1 be wired into a ScriptGroup; no input or output element is
     * declared here.
     */
    public Script.KernelID getKernelID_YUV2RGBA() {
        // 58 is the kernel signature
        return createKernelID(mExportForEachIdx_YUV2RGBA, 58, null, null);
    }

    public void forEach_YUV2RGBA(Allocation aout) {
        // Null launch options make the kernel cover every cell of aout.
        forEach_YUV2RGBA(aout, null);
    }

    public void forEach_YUV2RGBA(Allocation aout, Script.LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Only aout is iterated, since the input argument is null.
        forEach(mExportForEachIdx_YUV2RGBA, (Allocation) null, aout, null, sc);
    }

}
