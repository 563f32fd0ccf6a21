// Stand-in for the reader SDK's audio auto-configuration result, which only its listener names.
package com.zallatia.device;

public class StructConfigParameters {
}
