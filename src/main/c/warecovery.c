/*
 * Native scanner for WhatsAppRecoverySummary: reads a SQLite file and hands every block of space
 * that no live row uses (freelist pages, b-tree freeblocks, unallocated gaps) to lostWAMessageCB.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static unsigned int get16(const unsigned char *p)
{
	return (p[0] << 8) | p[1];
}

static unsigned int get32(const unsigned char *p)
{
	return ((unsigned int)p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
}

/* Hands one block to the Java callback; returns 0 once the callback has thrown. */
static int report(JNIEnv *env, jobject obj, jmethodID cb, const unsigned char *data, long len)
{
	jbyteArray arr;

	if (len <= 0)
		return 1;
	arr = (*env)->NewByteArray(env, (jsize)len);
	if (arr == NULL)
		return 0;
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize)len, (const jbyte *)data);
	(*env)->CallVoidMethod(env, obj, cb, arr);
	(*env)->DeleteLocalRef(env, arr);
	return !(*env)->ExceptionCheck(env);
}

/* Walks the freelist, handing on each leaf page whole and each trunk page's unused part. */
static int scanFreelist(JNIEnv *env, jobject obj, jmethodID cb, unsigned char *db, long pageSize, long pageCount, char *isFree)
{
	unsigned int trunk = get32(db + 32);
	long steps = 0;

	while (trunk != 0 && trunk <= pageCount && steps++ < pageCount)
	{
		unsigned char *page = db + (trunk - 1) * pageSize;
		unsigned int count = get32(page + 4);
		unsigned int i;

		isFree[trunk] = 1;
		if (count > (pageSize - 8) / 4)
			count = (pageSize - 8) / 4;
		for (i = 0; i < count; i++)
		{
			unsigned int leaf = get32(page + 8 + 4 * i);
			if (leaf == 0 || leaf > pageCount)
				continue;
			isFree[leaf] = 1;
			if (!report(env, obj, cb, db + (leaf - 1) * pageSize, pageSize))
				return 0;
		}
		if (!report(env, obj, cb, page + 8 + 4 * count, pageSize - 8 - 4 * count))
			return 0;
		trunk = get32(page);
	}
	return 1;
}

/* Hands on a b-tree page's unallocated gap and each of its freeblocks (without their 4-byte header). */
static int scanBtreePage(JNIEnv *env, jobject obj, jmethodID cb, unsigned char *page, long pageSize, long hdr)
{
	unsigned char type = page[hdr];
	long gapStart, gapEnd, fb;

	if (type != 2 && type != 5 && type != 10 && type != 13)
		return 1;
	gapStart = hdr + ((type == 2 || type == 5) ? 12 : 8) + 2 * (long)get16(page + hdr + 3);
	gapEnd = get16(page + hdr + 5);
	if (gapEnd == 0)
		gapEnd = 65536;
	if (gapEnd <= pageSize && gapStart < gapEnd && !report(env, obj, cb, page + gapStart, gapEnd - gapStart))
		return 0;

	fb = get16(page + hdr + 1);
	while (fb != 0 && fb + 4 <= pageSize)
	{
		long size = get16(page + fb + 2);
		long next = get16(page + fb);
		if (fb + size > pageSize)
			break;
		if (!report(env, obj, cb, page + fb + 4, size - 4))
			return 0;
		/* freeblocks are kept in ascending order, so anything else is a broken chain */
		if (next <= fb)
			break;
		fb = next;
	}
	return 1;
}

JNIEXPORT void JNICALL Java_WhatsAppRecoverySummary_recoverWAFromFile(JNIEnv *env, jobject obj, jstring path)
{
	const char *name;
	FILE *f;
	unsigned char *db = NULL;
	char *isFree = NULL;
	long size, pageSize, pageCount, p;
	jmethodID cb;

	cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "lostWAMessageCB", "([B)V");
	if (cb == NULL || path == NULL)
		return;
	name = (*env)->GetStringUTFChars(env, path, NULL);
	if (name == NULL)
		return;
	f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (f == NULL)
		return;

	if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 100 && fseek(f, 0, SEEK_SET) == 0)
	{
		db = malloc(size);
		if (db != NULL && fread(db, 1, size, f) != (size_t)size)
		{
			free(db);
			db = NULL;
		}
	}
	fclose(f);
	if (db == NULL)
		return;

	pageSize = get16(db + 16);
	if (pageSize == 1)
		pageSize = 65536;
	pageCount = (pageSize >= 512) ? size / pageSize : 0;
	isFree = calloc(pageCount + 1, 1);

	if (isFree != NULL && pageCount > 0 && scanFreelist(env, obj, cb, db, pageSize, pageCount, isFree))
	{
		for (p = 1; p <= pageCount; p++)
		{
			if (!isFree[p] && !scanBtreePage(env, obj, cb, db + (p - 1) * pageSize, pageSize, (p == 1) ? 100 : 0))
				break;
		}
	}
	free(isFree);
	free(db);
}
