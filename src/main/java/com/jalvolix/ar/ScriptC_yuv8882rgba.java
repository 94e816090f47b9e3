/*
 * Java binding for the RenderScript script yuv8882rgba, built from bitcode that yuv8882rgbaBitCode
 * supplies. Unlike the single-source converters above, it takes two source allocations, gY in slot
 * 0 and gUV in slot 1. The unsigned 32-bit width gW and height gH go in slots 2 and 3.
 * Synchronized setters push each value and cache it for its getter, and forEach_YUV8882RGBA
 * launches kernel 1 over an output of four unsigned bytes per cell with no input allocation.
 */
package com.jalvolix.ar;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_yuv8882rgba extends ScriptC {
    private static final String __rs_resource_name = "yuv8882rgba";
    // Constructor
    public  ScriptC_yuv8882rgba(RenderScript rs) {
        super(rs, __rs_resource_name, yuv8882rgbaBitCode.getBitCode32(), yuv8882rgbaBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        __U32 = Element.U32(rs);
        // The cached U8_4 element is the type that forEach_YUV8882RGBA checks the output against.
        __U8_4 = Element.U8_4(rs);
    }

    private Element __ALLOCATION;
    private Element __U8_4;
    private Element __U32;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_U32;
    private final static int mExportVarIdx_gY = 0;
    private Allocation mExportVar_gY;
    public synchronized void set_gY(Allocation v) {
        setVar(mExportVarIdx_gY, v);
        mExportVar_gY = v;
    }

    public Allocation get_gY() {
        return mExportVar_gY;
    }

    public Script.FieldID getFieldID_gY() {
        return createFieldID(mExportVarIdx_gY, null);
    }

    private final static int mExportVarIdx_gUV = 1;
    private Allocation mExportVar_gUV;
    public synchronized void set_gUV(Allocation v) {
        // Binds the second allocation to slot 1; gY and gUV are separate slots, so each needs its
        // own call.
        setVar(mExportVarIdx_gUV, v);
        mExportVar_gUV = v;
    }

    public Allocation get_gUV() {
        return mExportVar_gUV;
    }

    public Script.FieldID getFieldID_gUV() {
        return createFieldID(mExportVarIdx_gUV, null);
    }

    private final static int mExportVarIdx_gW = 2;
    private long mExportVar_gW;
    public synchronized void set_gW(long v) {
        // gW and gH share one four-byte packer, which is reset before reuse; the synchronized
        // setters keep them from packing into it at the same time.
        if (__rs_fp_U32!=null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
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

    private final static int mExportVarIdx_gH = 3;
    private long mExportVar_gH;
    public synchronized void set_gH(long v) {
        if (__rs_fp_U32!=null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        // Height goes to slot 3 here, not slot 2 as in the three-slot scripts; set_gH(720) stores
        // 720 both in the script and in the field.
        setVar(mExportVarIdx_gH, __rs_fp_U32);
        mExportVar_gH = v;
    }

    public long get_gH() {
        return mExportVar_gH;
    }

    public Script.FieldID getFieldID_gH() {
        return createFieldID(mExportVarIdx_gH, null);
    }

    private final static int mExportForEachIdx_YUV8882RGBA = 1;
    public Script.KernelID getKernelID_YUV8882RGBA() {
        // 58 is the kernel signature
        return createKernelID(mExportForEachIdx_YUV8882RGBA, 58, null, null);
    }

    public void forEach_YUV8882RGBA(Allocation aout) {
        forEach_YUV8882RGBA(aout, null);
    }

    /**
     * Rejects an output whose element is not compatible with four unsigned bytes, then runs kernel
     * 1 over all of aout when sc is null.
     */
    public void forEach_YUV8882RGBA(Allocation aout, Script.LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(mExportForEachIdx_YUV8882RGBA, (Allocation) null, aout, null, sc);
    }

}
