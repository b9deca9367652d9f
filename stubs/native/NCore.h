/* Replacement of the maker's native core runtime (libNCore), written for this project: objects with a type,
   a reference count and named settings; type records; values, buffers and 8-bit gray images. This header is
   what SentiSight.c uses of it. Every exported function returns an int: >= 0 success, < 0 an error code. */
#ifndef N_CORE_H
#define N_CORE_H

#include <stddef.h>

#define N_OK 0
#define N_E_NULL (-2)
#define N_E_ARGUMENT (-3)
#define N_E_INDEX (-4)
#define N_E_STATE (-5)

typedef enum { N_PROPERTY_INT, N_PROPERTY_DOUBLE } NPropertyKind;

typedef struct {
	const char *name;
	NPropertyKind kind;
	int intValue;
	double doubleValue;
} NProperty;

typedef struct NObject NObject;
struct NObject {
	NObject *type;               /* a type record: itself an object of type NTypeType */
	int refs;                    /* < 0: a static object, never freed */
	void (*destroy)(NObject *);  /* frees what the object holds besides itself */
	NProperty *properties;
	int propertyCount;
};

/* A static object of the given type record, such as a type record itself. */
#define N_STATIC_OBJECT(type) { (type), -1, NULL, NULL, 0 }

typedef struct { NObject base; int width, height; unsigned char *pixels; } NImage;
typedef struct { NObject base; size_t size; unsigned char *data; } NBuffer;
typedef struct { NObject base; int isString; int intValue; char *stringValue; } NValue;

extern NObject NTypeType, NModuleType, NImageType, NBufferType, NValueType;

/* A new zeroed object of the given size holding one reference. */
void *NObjectNew(NObject *type, size_t size, void (*destroy)(NObject *));
void *NObjectRef(void *object);
int NObjectUnref(void *object);
NProperty *NObjectFindProperty(void *object, const char *name);

NImage *NImageNew(int width, int height);
NBuffer *NBufferNew(const void *data, size_t size);
NValue *NValueCopy(const NValue *value);
int NValueEquals(const NValue *a, const NValue *b);

#endif
