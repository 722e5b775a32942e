/*
 * Stand-in for the Aliyun Tea SDK's per-call runtime options (timeouts, retries), which nothing
 * here sets; the image search stand-in makes no remote call.
 */
package com.aliyun.teautil.models;

public class RuntimeOptions {
}
