// Stand-in for the image-algorithm-lab decoder SDK (vendor engine behind CoAsia2DDecoder).
package com.imagealgorithmlab.barcode;

public enum SaveMode {
    NOTSAVE, SAVEPREVIEWLASTBMP, SAVEDECODESUCCESSLASTBMP, SAVEPREVIEWALLBMP, SAVEDECODESUCCESSALLBMP
}
