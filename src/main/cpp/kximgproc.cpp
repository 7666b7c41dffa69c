// Native filters of NativeHelper (net.ralnelio.kxopencvlib.imgfilters). Every jlong is the
// address of a cv::Mat (Mat.nativeObj); results are written into the Mats given, keeping their
// memory, since the Java Mats go on pointing at it.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

using namespace cv;

extern "C" {

// Pencil drawing of a gray picture: the picture "colour dodged" with its blurred negative, so
// flat areas turn white and only the edges stay dark. In and out may be the same Mat.
JNIEXPORT void JNICALL Java_net_ralnelio_kxopencvlib_imgfilters_NativeHelper_pencilSketch(
        JNIEnv *, jclass, jlong grayIn, jlong grayOut) {
    Mat &in = *(Mat *) grayIn;
    Mat &out = *(Mat *) grayOut;
    Mat negative, blurred, sketch;
    bitwise_not(in, negative);
    GaussianBlur(negative, blurred, Size(21, 21), 0);
    bitwise_not(blurred, blurred);
    // gray * 256 / (255 - blurred negative), saturated to 255.
    divide(in, blurred, sketch, 256.0);
    sketch.copyTo(out);
}

// Negative of an RGBA picture in place: the colours are inverted, alpha is kept.
JNIEXPORT void JNICALL Java_net_ralnelio_kxopencvlib_imgfilters_NativeHelper_negative(
        JNIEnv *, jclass, jlong rgbaIn) {
    Mat &rgba = *(Mat *) rgbaIn;
    bitwise_xor(rgba, Scalar(255, 255, 255, 0), rgba);
}

// Relief (emboss) of an RGBA picture in place: each colour becomes the difference between its
// lower right and upper left neighbours plus 128, so flat areas turn mid gray and edges stand
// out light or dark. Alpha is set opaque.
JNIEXPORT void JNICALL Java_net_ralnelio_kxopencvlib_imgfilters_NativeHelper_relief(
        JNIEnv *, jclass, jlong rgbaIn) {
    Mat &rgba = *(Mat *) rgbaIn;
    Mat rgb, embossed;
    cvtColor(rgba, rgb, COLOR_RGBA2RGB);
    Mat kernel = (Mat_<float>(3, 3) << -1, 0, 0, 0, 0, 0, 0, 0, 1);
    filter2D(rgb, embossed, -1, kernel, Point(-1, -1), 128);
    cvtColor(embossed, rgba, COLOR_RGB2RGBA);
}

}
