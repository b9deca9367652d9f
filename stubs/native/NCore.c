/* Replacement of the maker's native core runtime (libNCore), written for this project; see NCore.h. */
#include "NCore.h"

#include <stdlib.h>
#include <string.h>

NObject NTypeType = N_STATIC_OBJECT(&NTypeType);
NObject NModuleType = N_STATIC_OBJECT(&NTypeType);
NObject NImageType = N_STATIC_OBJECT(&NTypeType);
NObject NBufferType = N_STATIC_OBJECT(&NTypeType);
NObject NValueType = N_STATIC_OBJECT(&NTypeType);

void *NObjectNew(NObject *type, size_t size, void (*destroy)(NObject *))
{
	NObject *object = calloc(1, size);
	if (!object) abort();
	object->type = type;
	object->refs = 1;
	object->destroy = destroy;
	return object;
}

void *NObjectRef(void *object)
{
	NObject *o = object;
	if (o && o->refs > 0) o->refs++;
	return object;
}

int NObjectUnref(void *object)
{
	NObject *o = object;
	if (!o) return N_E_NULL;
	if (o->refs > 0 && --o->refs == 0) {
		if (o->destroy) o->destroy(o);
		free(o);
	}
	return N_OK;
}

int NObjectGetType(NObject *object, NObject **type)
{
	if (!object || !type) return N_E_NULL;
	*type = object->type;
	return N_OK;
}

NProperty *NObjectFindProperty(void *object, const char *name)
{
	NObject *o = object;
	for (int i = 0; o && name && i < o->propertyCount; i++)
		if (!strcmp(o->properties[i].name, name)) return &o->properties[i];
	return NULL;
}

static NProperty *property(NObject *object, const char *name, NPropertyKind kind)
{
	NProperty *p = NObjectFindProperty(object, name);
	return p && p->kind == kind ? p : NULL;
}

int NObjectGetPropertyInt(NObject *object, const char *name, int *value)
{
	NProperty *p = property(object, name, N_PROPERTY_INT);
	if (!object || !value) return N_E_NULL;
	if (!p) return N_E_ARGUMENT;
	*value = p->intValue;
	return N_OK;
}

int NObjectSetPropertyInt(NObject *object, const char *name, int value)
{
	NProperty *p = property(object, name, N_PROPERTY_INT);
	if (!object) return N_E_NULL;
	if (!p) return N_E_ARGUMENT;
	p->intValue = value;
	return N_OK;
}

int NObjectGetPropertyDouble(NObject *object, const char *name, double *value)
{
	NProperty *p = property(object, name, N_PROPERTY_DOUBLE);
	if (!object || !value) return N_E_NULL;
	if (!p) return N_E_ARGUMENT;
	*value = p->doubleValue;
	return N_OK;
}

int NObjectSetPropertyDouble(NObject *object, const char *name, double value)
{
	NProperty *p = property(object, name, N_PROPERTY_DOUBLE);
	if (!object) return N_E_NULL;
	if (!p) return N_E_ARGUMENT;
	p->doubleValue = value;
	return N_OK;
}

static int typeOf(NObject *type, NObject **rhValue)
{
	if (!rhValue) return N_E_NULL;
	*rhValue = type;
	return N_OK;
}

int NTypeTypeOf(NObject **rhValue) { return typeOf(&NTypeType, rhValue); }
int NModuleTypeOf(NObject **rhValue) { return typeOf(&NModuleType, rhValue); }
int NImageTypeOf(NObject **rhValue) { return typeOf(&NImageType, rhValue); }
int NBufferTypeOf(NObject **rhValue) { return typeOf(&NBufferType, rhValue); }
int NValueTypeOf(NObject **rhValue) { return typeOf(&NValueType, rhValue); }

static void destroyImage(NObject *object)
{
	free(((NImage *) object)->pixels);
}

NImage *NImageNew(int width, int height)
{
	NImage *image = NObjectNew(&NImageType, sizeof(NImage), destroyImage);
	image->width = width;
	image->height = height;
	image->pixels = calloc((size_t) width * height + 1, 1);
	if (!image->pixels) abort();
	return image;
}

int NImageCreate(int width, int height, const unsigned char *pixels, NImage **rhValue)
{
	if (!pixels || !rhValue) return N_E_NULL;
	if (width < 0 || height < 0) return N_E_ARGUMENT;
	*rhValue = NImageNew(width, height);
	memcpy((*rhValue)->pixels, pixels, (size_t) width * height);
	return N_OK;
}

int NImageGetPixels(NImage *image, int *width, int *height, unsigned char *pixels)
{
	if (!image || !width || !height) return N_E_NULL;
	*width = image->width;
	*height = image->height;
	if (pixels) memcpy(pixels, image->pixels, (size_t) image->width * image->height);
	return N_OK;
}

static void destroyBuffer(NObject *object)
{
	free(((NBuffer *) object)->data);
}

NBuffer *NBufferNew(const void *data, size_t size)
{
	NBuffer *buffer = NObjectNew(&NBufferType, sizeof(NBuffer), destroyBuffer);
	buffer->size = size;
	buffer->data = malloc(size + 1);
	if (!buffer->data) abort();
	if (data) memcpy(buffer->data, data, size);
	return buffer;
}

int NBufferCreate(const void *data, int length, NBuffer **rhValue)
{
	if (!rhValue || (!data && length)) return N_E_NULL;
	if (length < 0) return N_E_ARGUMENT;
	*rhValue = NBufferNew(data, (size_t) length);
	return N_OK;
}

int NBufferCopy(NBuffer *buffer, void *data, int length)
{
	if (!buffer) return N_E_NULL;
	if (data) memcpy(data, buffer->data, (size_t) length < buffer->size ? (size_t) length : buffer->size);
	return (int) buffer->size;
}

static void destroyValue(NObject *object)
{
	free(((NValue *) object)->stringValue);
}

static NValue *newValue(int isString, int intValue, const char *stringValue)
{
	NValue *value = NObjectNew(&NValueType, sizeof(NValue), destroyValue);
	value->isString = isString;
	value->intValue = intValue;
	if (isString && !(value->stringValue = strdup(stringValue))) abort();
	return value;
}

NValue *NValueCopy(const NValue *value)
{
	return newValue(value->isString, value->intValue, value->stringValue);
}

int NValueEquals(const NValue *a, const NValue *b)
{
	if (a->isString != b->isString) return 0;
	return a->isString ? !strcmp(a->stringValue, b->stringValue) : a->intValue == b->intValue;
}

int NValueCreateInt(int value, NValue **rhValue)
{
	if (!rhValue) return N_E_NULL;
	*rhValue = newValue(0, value, NULL);
	return N_OK;
}

int NValueCreateString(const char *value, NValue **rhValue)
{
	if (!value || !rhValue) return N_E_NULL;
	*rhValue = newValue(1, 0, value);
	return N_OK;
}

int NValueGet(NValue *value, int *intValue, const char **stringValue)
{
	if (!value || !intValue || !stringValue) return N_E_NULL;
	*intValue = value->intValue;
	*stringValue = value->stringValue;
	return value->isString;
}
