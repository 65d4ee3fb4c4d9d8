/*
 * Stand-in for infocardNative, the product's own card recognition engine, which no package
 * serves. It implements only the natives that the Java code calls, and reads the plainest
 * synthetic card, computing every result from the frame's pixels:
 *
 *   The card fills the template area of the preview (ScanController.cardArea): a light card face
 *   with dark print. Scaled to 428 x 270 pixels, each digit is drawn on it by OpenCV's putText
 *   (FONT_HERSHEY_SIMPLEX, scale 0.9, thickness 2) with its baseline origin at
 *     front, card number:  y = 150, x = 24 + 22 i + 12 (i / 4) for digit i of 16 (an Amex
 *                          number has 15, its 16th place stays blank)
 *     front, expiry MM/YY: y = 205, x = 200, 222, 262, 284 (the '/' at x = 244 is not read)
 *     back, CVV:           y = 130, x = 300, 322, 344
 *
 * Each digit place is compared with the ten digits drawn the same way (normalised correlation,
 * a few pixels of slack). A read is the text "d:s0,...,s9": the digit read, or -1 where no score
 * reaches MIN_SCORE or the place is blank, then the ten scores.
 *
 *   nativeC / nativeI / nativeD  create, initialise (draw the ten digits), destroy an engine
 *   nativeGA                     the address of the engine's card image (a cv::Mat)
 *   nativeOPF                    locate the card in the template area, scale it into that image
 *   nativeORD                    read the card number: one Vector of 16 reads per frame
 *   nativeORFS                   read the expiry: 4 reads, and the 4 digits read
 *   nativeORAS                   read the CVV: 3 reads, and the digits read ('*' for none)
 */
#include <jni.h>

#include <cstdio>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

namespace {

const int CARD_WIDTH = 428, CARD_HEIGHT = 270;
const int FONT = cv::FONT_HERSHEY_SIMPLEX;
const double FONT_SCALE = 0.9;
const int FONT_THICKNESS = 2;
// a digit place: from 4 px left of the origin, 26 px above the baseline, 30 x 32 px
const int PLACE_LEFT = 4, PLACE_TOP = 26, PLACE_WIDTH = 30, PLACE_HEIGHT = 32;
// the drawn digits lose this many pixels on each side, so that a place may be off a little
const int SLACK = 2;
const double MIN_SCORE = 0.5;
// grey-level deviation below which a place, or the card, has no print
const double MIN_CONTRAST = 8;
// share of the template area that the card must cover
const double MIN_COVER = 0.9;

struct Engine {
	cv::Mat card;
	cv::Mat digits[10];
};

// Reads the digit place with baseline origin (x, y) of the engine's card.
std::string readPlace(const Engine* engine, int x, int y, int* digit) {
	double scores[10] = {0};
	*digit = -1;
	cv::Rect place = cv::Rect(x - PLACE_LEFT, y - PLACE_TOP, PLACE_WIDTH, PLACE_HEIGHT) &
			cv::Rect(0, 0, engine->card.cols, engine->card.rows);
	if (place.width == PLACE_WIDTH && place.height == PLACE_HEIGHT) {
		cv::Mat patch = engine->card(place);
		cv::Scalar mean, deviation;
		cv::meanStdDev(patch, mean, deviation);
		if (deviation[0] >= MIN_CONTRAST) {
			for (int d = 0; d < 10; d++) {
				cv::Mat match;
				cv::matchTemplate(patch, engine->digits[d], match, cv::TM_CCOEFF_NORMED);
				cv::minMaxLoc(match, 0, &scores[d]);
				if (*digit < 0 || scores[d] > scores[*digit]) {
					*digit = d;
				}
			}
			if (scores[*digit] < MIN_SCORE) {
				*digit = -1;
			}
		}
	}
	std::string read = std::to_string(*digit);
	for (int d = 0; d < 10; d++) {
		char score[32];
		std::snprintf(score, sizeof score, "%c%.4f", d == 0 ? ':' : ',', scores[d]);
		read += score;
	}
	return read;
}

void add(JNIEnv* env, jobject vector, jobject element) {
	jclass vectorClass = env->GetObjectClass(vector);
	env->CallBooleanMethod(vector, env->GetMethodID(vectorClass, "add", "(Ljava/lang/Object;)Z"), element);
	env->DeleteLocalRef(vectorClass);
	env->DeleteLocalRef(element);
}

jobject newStringBuffer(JNIEnv* env, const std::string& text) {
	jclass bufferClass = env->FindClass("java/lang/StringBuffer");
	jstring string = env->NewStringUTF(text.c_str());
	jobject buffer = env->NewObject(bufferClass, env->GetMethodID(bufferClass, "<init>", "(Ljava/lang/String;)V"),
			string);
	env->DeleteLocalRef(string);
	env->DeleteLocalRef(bufferClass);
	return buffer;
}

// Reads the places with baseline y and the given x; adds each read to reads. Returns the digits.
std::vector<int> readPlaces(JNIEnv* env, const Engine* engine, const std::vector<int>& xs, int y, jobject reads) {
	std::vector<int> digits;
	for (int x : xs) {
		int digit;
		add(env, reads, newStringBuffer(env, readPlace(engine, x, y, &digit)));
		digits.push_back(digit);
	}
	return digits;
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_zenvalia_infocard_HelperTwo_nativeC(JNIEnv*, jclass, jboolean) {
	return (jlong) new Engine();
}

JNIEXPORT void JNICALL Java_com_zenvalia_infocard_HelperTwo_nativeI(JNIEnv*, jclass, jlong objPtr, jboolean) {
	Engine* engine = (Engine*) objPtr;
	for (int d = 0; d < 10; d++) {
		cv::Mat place(PLACE_HEIGHT, PLACE_WIDTH, CV_8UC1, cv::Scalar(255));
		cv::putText(place, std::to_string(d), cv::Point(PLACE_LEFT, PLACE_TOP), FONT, FONT_SCALE, cv::Scalar(0),
				FONT_THICKNESS);
		engine->digits[d] = place(cv::Rect(SLACK, SLACK, PLACE_WIDTH - 2 * SLACK, PLACE_HEIGHT - 2 * SLACK)).clone();
	}
}

JNIEXPORT void JNICALL Java_com_zenvalia_infocard_HelperTwo_nativeD(JNIEnv*, jclass, jlong objPtr) {
	delete (Engine*) objPtr;
}

JNIEXPORT jlong JNICALL Java_com_zenvalia_infocard_HelperTwo_nativeGA(JNIEnv*, jclass, jlong objPtr, jboolean) {
	return (jlong) &((Engine*) objPtr)->card;
}

// Finds the card in the grey template area: the largest light region, which must cover
// MIN_COVER of the area and bear print. Scales it into the card image; backgroundAvg[0] gets the
// mean grey level of the card face. Returns 1 when a card is found, else 0.
JNIEXPORT jint JNICALL Java_com_zenvalia_infocard_Helper_nativeOPF(JNIEnv* env, jobject, jlong addrGray,
		jlong addrShapeOriginal, jboolean, jboolean, jintArray backgroundAvg, jboolean) {
	const cv::Mat& gray = *(cv::Mat*) addrGray;
	cv::Scalar mean, deviation;
	cv::meanStdDev(gray, mean, deviation);
	if (deviation[0] < MIN_CONTRAST) {
		return 0;
	}
	cv::Mat face;
	cv::threshold(gray, face, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
	std::vector<std::vector<cv::Point> > contours;
	cv::findContours(face.clone(), contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
	cv::Rect card;
	for (const std::vector<cv::Point>& contour : contours) {
		cv::Rect bounds = cv::boundingRect(contour);
		if (bounds.area() > card.area()) {
			card = bounds;
		}
	}
	if (card.area() < MIN_COVER * gray.total()) {
		return 0;
	}
	cv::resize(gray(card), *(cv::Mat*) addrShapeOriginal, cv::Size(CARD_WIDTH, CARD_HEIGHT));
	jint faceAvg = (jint) cv::mean(gray(card), face(card))[0];
	env->SetIntArrayRegion(backgroundAvg, 0, 1, &faceAvg);
	return 1;
}

// Reads the 16 card number places; adds a Vector of their reads to resultFrames. Returns the share
// of the places read.
JNIEXPORT jdouble JNICALL Java_com_zenvalia_infocard_Helper_nativeORD(JNIEnv* env, jobject, jlong objPtr,
		jobject resultFrames, jboolean) {
	const Engine* engine = (Engine*) objPtr;
	std::vector<int> xs;
	for (int i = 0; i < 16; i++) {
		xs.push_back(24 + 22 * i + 12 * (i / 4));
	}
	jclass vectorClass = env->FindClass("java/util/Vector");
	jobject frame = env->NewObject(vectorClass, env->GetMethodID(vectorClass, "<init>", "()V"));
	env->DeleteLocalRef(vectorClass);
	std::vector<int> digits = readPlaces(env, engine, xs, 150, frame);
	add(env, resultFrames, frame);
	int count = 0;
	for (int digit : digits) {
		count += digit >= 0;
	}
	return count / 16.0;
}

// Reads the expiry places into personalData; adds the four digits read (-1 for none) to
// resultBinary. Returns how many were read.
JNIEXPORT jint JNICALL Java_com_zenvalia_infocard_Helper_nativeORFS(JNIEnv* env, jobject, jlong objPtr,
		jobject personalData, jobject resultBinary) {
	std::vector<int> digits = readPlaces(env, (Engine*) objPtr, {200, 222, 262, 284}, 205, personalData);
	jclass integerClass = env->FindClass("java/lang/Integer");
	jmethodID valueOf = env->GetStaticMethodID(integerClass, "valueOf", "(I)Ljava/lang/Integer;");
	int count = 0;
	for (int digit : digits) {
		add(env, resultBinary, env->CallStaticObjectMethod(integerClass, valueOf, digit));
		count += digit >= 0;
	}
	env->DeleteLocalRef(integerClass);
	return count;
}

// Reads the CVV places (back side) into cardInfoFrames and appends the digits read, '*' for
// none, to resultString. Returns how many were read.
JNIEXPORT jint JNICALL Java_com_zenvalia_infocard_Helper_nativeORAS(JNIEnv* env, jobject, jlong objPtr,
		jobject resultString, jobject cardInfoFrames) {
	std::vector<int> digits = readPlaces(env, (Engine*) objPtr, {300, 322, 344}, 130, cardInfoFrames);
	std::string cvv;
	int count = 0;
	for (int digit : digits) {
		cvv += digit >= 0 ? (char) ('0' + digit) : '*';
		count += digit >= 0;
	}
	jclass bufferClass = env->GetObjectClass(resultString);
	jstring text = env->NewStringUTF(cvv.c_str());
	env->DeleteLocalRef(env->CallObjectMethod(resultString,
			env->GetMethodID(bufferClass, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;"), text));
	env->DeleteLocalRef(text);
	env->DeleteLocalRef(bufferClass);
	return count;
}

}  // extern "C"
