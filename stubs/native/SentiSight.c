/* Plain stand-in of the maker's native recognition engine (libSentiSight), written for this project from what
   the Java classes call. It exports their 80 native functions and computes each result from its input with
   simple methods: a region's 16 x 16 cell means, matched by normalized cross-correlation; a mean background
   with gray level histograms. It is not the maker's engine and learns nothing beyond that. */
#include "NCore.h"

#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define NEED(condition) do { if (!(condition)) return N_E_NULL; } while (0)
#define CELLS 16
#define DESCRIPTOR_SIZE (CELLS * CELLS)
#define ENTRY_SIZE (4 + 1 + 2 + 2 + DESCRIPTOR_SIZE)

enum { SUCCEEDED = 1, MASK_IS_EMPTY, SHAPE_NOT_VALID, NOTHING_TO_LEARN, MODEL_IS_EMPTY, MODEL_IS_NOT_GENERALIZED };
enum { TRANSFORM_AUTO, TRANSFORM_PERSPECTIVE, TRANSFORM_AFFINE, TRANSFORM_SIMILARITY };

typedef struct { double x, y; } PointD;
typedef struct { int width, height; } SizeI;
typedef struct { int x0, y0, x1, y1; } Box;

static NObject SEEngineType = N_STATIC_OBJECT(&NTypeType);
static NObject SEModelType = N_STATIC_OBJECT(&NTypeType);
static NObject SEShapeType = N_STATIC_OBJECT(&NTypeType);
static NObject SERecognitionDetailsType = N_STATIC_OBJECT(&NTypeType);
static NObject SEStatusType = N_STATIC_OBJECT(&NTypeType);
static NObject SERecSpeedType = N_STATIC_OBJECT(&NTypeType);
static NObject SELrnModeType = N_STATIC_OBJECT(&NTypeType);
static NObject SEFeatureTypeType = N_STATIC_OBJECT(&NTypeType);
static NObject SERecTransformTypeType = N_STATIC_OBJECT(&NTypeType);
static NObject SentiSightModule = N_STATIC_OBJECT(&NModuleType);

static int typeOf(NObject *type, NObject **rhValue)
{
	NEED(rhValue);
	*rhValue = type;
	return N_OK;
}

int SentiSightModuleOf(NObject **rhValue) { return typeOf(&SentiSightModule, rhValue); }
int SEEngineTypeOf(NObject **rhValue) { return typeOf(&SEEngineType, rhValue); }
int SEModelTypeOf(NObject **rhValue) { return typeOf(&SEModelType, rhValue); }
int SEShapeTypeOf(NObject **rhValue) { return typeOf(&SEShapeType, rhValue); }
int SERecognitionDetailsTypeOf(NObject **rhValue) { return typeOf(&SERecognitionDetailsType, rhValue); }
int SEStatusTypeOf(NObject **rhValue) { return typeOf(&SEStatusType, rhValue); }
int SERecSpeedTypeOf(NObject **rhValue) { return typeOf(&SERecSpeedType, rhValue); }
int SELrnModeTypeOf(NObject **rhValue) { return typeOf(&SELrnModeType, rhValue); }
int SEFeatureTypeTypeOf(NObject **rhValue) { return typeOf(&SEFeatureTypeType, rhValue); }
int SERecTransformTypeTypeOf(NObject **rhValue) { return typeOf(&SERecTransformTypeType, rhValue); }

static uint32_t readLittleEndian(const unsigned char *p, int bytes)
{
	uint32_t value = 0;
	while (bytes--) value = value << 8 | p[bytes];
	return value;
}

static void writeLittleEndian(unsigned char *p, uint32_t value, int bytes)
{
	for (int i = 0; i < bytes; i++) p[i] = (unsigned char) (value >> 8 * i);
}

/* ---- Shapes ---- */

typedef struct {
	NObject base;
	PointD *points;
	int count, capacity;
	double heading;
	int locked;
} SEShape;

#define EDIT(shape) do { NEED(shape); if ((shape)->locked) return N_E_STATE; } while (0)

static void destroyShape(NObject *object)
{
	free(((SEShape *) object)->points);
}

static SEShape *newShape(void)
{
	return NObjectNew(&SEShapeType, sizeof(SEShape), destroyShape);
}

int SEShapeCreate(SEShape **rhValue)
{
	NEED(rhValue);
	*rhValue = newShape();
	return N_OK;
}

int SEShapeIsValid(SEShape *shape, int *value)
{
	NEED(shape && value);
	*value = shape->count >= 3;
	return N_OK;
}

int SEShapeIsLocked(SEShape *shape, int *value)
{
	NEED(shape && value);
	*value = shape->locked;
	return N_OK;
}

int SEShapeGetHeading(SEShape *shape, double *value)
{
	NEED(shape && value);
	*value = shape->heading;
	return N_OK;
}

int SEShapeSetHeading(SEShape *shape, double value)
{
	EDIT(shape);
	shape->heading = value;
	return N_OK;
}

static int center(const SEShape *shape, PointD *value)
{
	if (!shape->count) return N_E_STATE;
	value->x = value->y = 0;
	for (int i = 0; i < shape->count; i++) {
		value->x += shape->points[i].x / shape->count;
		value->y += shape->points[i].y / shape->count;
	}
	return N_OK;
}

int SEShapeGetCenter(SEShape *shape, PointD *value)
{
	NEED(shape && value);
	return center(shape, value);
}

static double segmentDistance(PointD p, PointD a, PointD b)
{
	double dx = b.x - a.x, dy = b.y - a.y, length = dx * dx + dy * dy;
	double t = length > 0 ? ((p.x - a.x) * dx + (p.y - a.y) * dy) / length : 0;
	t = t < 0 ? 0 : t > 1 ? 1 : t;
	return hypot(p.x - a.x - t * dx, p.y - a.y - t * dy);
}

/* Distance to the nearest edge, negative inside (even-odd rule); only its sign when measureDistance is 0. */
int SEShapeTestPoint(SEShape *shape, const PointD *point, int measureDistance, double *distance)
{
	NEED(shape && point && distance);
	if (shape->count < 3) return N_E_STATE;
	double nearest = INFINITY;
	int inside = 0;
	for (int i = 0, j = shape->count - 1; i < shape->count; j = i++) {
		PointD a = shape->points[j], b = shape->points[i];
		double d = segmentDistance(*point, a, b);
		if (d < nearest) nearest = d;
		if ((b.y > point->y) != (a.y > point->y)
				&& point->x < (a.x - b.x) * (point->y - b.y) / (a.y - b.y) + b.x)
			inside = !inside;
	}
	if (!measureDistance) nearest = nearest > 0;
	*distance = nearest == 0 ? 0 : inside ? -nearest : nearest;
	return N_OK;
}

int SEShapeRotate(SEShape *shape, double angle)
{
	EDIT(shape);
	double radians = angle * M_PI / 180, c = cos(radians), s = sin(radians);
	PointD o;
	for (int i = 0, empty = center(shape, &o); !empty && i < shape->count; i++) {
		double x = shape->points[i].x - o.x, y = shape->points[i].y - o.y;
		shape->points[i].x = o.x + x * c - y * s;
		shape->points[i].y = o.y + x * s + y * c;
	}
	shape->heading += angle;
	return N_OK;
}

int SEShapeTranslate(SEShape *shape, const PointD *distance)
{
	EDIT(shape);
	NEED(distance);
	for (int i = 0; i < shape->count; i++) {
		shape->points[i].x += distance->x;
		shape->points[i].y += distance->y;
	}
	return N_OK;
}

int SEShapeScale(SEShape *shape, double scale)
{
	EDIT(shape);
	if (!(scale > 0)) return N_E_ARGUMENT;
	PointD o;
	for (int i = 0, empty = center(shape, &o); !empty && i < shape->count; i++) {
		shape->points[i].x = o.x + (shape->points[i].x - o.x) * scale;
		shape->points[i].y = o.y + (shape->points[i].y - o.y) * scale;
	}
	return N_OK;
}

int SEShapeGetPointCount(SEShape *shape, int *value)
{
	NEED(shape && value);
	*value = shape->count;
	return N_OK;
}

int SEShapeGetPoint(SEShape *shape, int index, PointD *value)
{
	NEED(shape && value);
	if (index < 0 || index >= shape->count) return N_E_INDEX;
	*value = shape->points[index];
	return N_OK;
}

int SEShapeGetPointsEx(SEShape *shape, PointD *values, int valuesLength)
{
	NEED(shape);
	int count = valuesLength < shape->count ? valuesLength : shape->count;
	if (count <= 0) return 0;
	NEED(values);
	memcpy(values, shape->points, count * sizeof(PointD));
	return count;
}

int SEShapeSetPointEx(SEShape *shape, int index, const PointD *value)
{
	EDIT(shape);
	NEED(value);
	if (index < 0 || index >= shape->count) return N_E_INDEX;
	shape->points[index] = *value;
	return N_OK;
}

int SEShapeInsertPointEx(SEShape *shape, int index, const PointD *value)
{
	EDIT(shape);
	NEED(value);
	if (index < 0 || index > shape->count) return N_E_INDEX;
	if (shape->count == shape->capacity) {
		shape->capacity = shape->capacity ? 2 * shape->capacity : 4;
		if (!(shape->points = realloc(shape->points, shape->capacity * sizeof(PointD)))) abort();
	}
	memmove(shape->points + index + 1, shape->points + index, (shape->count - index) * sizeof(PointD));
	shape->points[index] = *value;
	shape->count++;
	return N_OK;
}

int SEShapeAddPointEx(SEShape *shape, const PointD *value)
{
	NEED(shape);
	return SEShapeInsertPointEx(shape, shape->count, value);
}

int SEShapeRemovePointEx(SEShape *shape, int index)
{
	EDIT(shape);
	if (index < 0 || index >= shape->count) return N_E_INDEX;
	memmove(shape->points + index, shape->points + index + 1, (shape->count - index - 1) * sizeof(PointD));
	shape->count--;
	return N_OK;
}

int SEShapeClearPoints(SEShape *shape)
{
	EDIT(shape);
	shape->count = 0;
	return N_OK;
}

/* ---- Images: sums over boxes, and the 16 x 16 cell means of a region ---- */

typedef struct { int stride; double *sums, *squares; } Integral;

static void integralInit(Integral *integral, const NImage *image)
{
	int stride = integral->stride = image->width + 1;
	size_t size = (size_t) stride * (image->height + 1);
	integral->sums = calloc(size, sizeof(double));
	integral->squares = calloc(size, sizeof(double));
	if (!integral->sums || !integral->squares) abort();
	for (int y = 0; y < image->height; y++)
		for (int x = 0; x < image->width; x++) {
			double v = image->pixels[(size_t) y * image->width + x];
			size_t i = (size_t) (y + 1) * stride + x + 1;
			integral->sums[i] = v + integral->sums[i - 1] + integral->sums[i - stride] - integral->sums[i - stride - 1];
			integral->squares[i] = v * v + integral->squares[i - 1] + integral->squares[i - stride]
					- integral->squares[i - stride - 1];
		}
}

static void integralFree(Integral *integral)
{
	free(integral->sums);
	free(integral->squares);
}

static double boxSum(const Integral *integral, const double *table, Box b)
{
	int s = integral->stride;
	return table[b.y1 * s + b.x1] - table[b.y0 * s + b.x1] - table[b.y1 * s + b.x0] + table[b.y0 * s + b.x0];
}

static void cellMeans(const Integral *integral, Box region, double *means)
{
	int width = region.x1 - region.x0, height = region.y1 - region.y0;
	for (int row = 0; row < CELLS; row++)
		for (int column = 0; column < CELLS; column++) {
			Box cell = { region.x0 + column * width / CELLS, region.y0 + row * height / CELLS,
					region.x0 + (column + 1) * width / CELLS, region.y0 + (row + 1) * height / CELLS };
			if (cell.x1 == cell.x0) cell.x1++;
			if (cell.y1 == cell.y0) cell.y1++;
			means[row * CELLS + column] = boxSum(integral, integral->sums, cell)
					/ ((cell.x1 - cell.x0) * (cell.y1 - cell.y0));
		}
}

/* ---- Models ---- */

typedef struct {
	int refId;
	unsigned char quality;
	int width, height;
	unsigned char descriptor[DESCRIPTOR_SIZE];
} Entry;

typedef struct {
	NObject base;
	Entry *entries;
	int count, lastRefId, generalized, locks;
} SEModel;

static void destroyModel(NObject *object)
{
	free(((SEModel *) object)->entries);
}

static Entry *findEntry(SEModel *model, int refId)
{
	for (int i = 0; i < model->count; i++)
		if (model->entries[i].refId == refId) return &model->entries[i];
	return NULL;
}

int SEModelIsEmpty(SEModel *model, int *value)
{
	NEED(model && value);
	*value = model->count == 0;
	return N_OK;
}

int SEModelIsLocked(SEModel *model, int *value)
{
	NEED(model && value);
	*value = model->locks > 0;
	return N_OK;
}

int SEModelIsGeneralized(SEModel *model, int *value)
{
	NEED(model && value);
	*value = model->generalized;
	return N_OK;
}

int SEModelClear(SEModel *model)
{
	NEED(model);
	if (model->locks) return N_E_STATE;
	model->count = model->generalized = 0;
	return N_OK;
}

int SEModelGetQuality(SEModel *model, int refId, unsigned char *value)
{
	NEED(model && value);
	Entry *entry = findEntry(model, refId);
	if (!entry) return N_E_ARGUMENT;
	*value = entry->quality;
	return N_OK;
}

/* "SEM1", u8 generalized, u32 entry count, then per entry i32 refId, u8 quality, u16 width, u16 height and
   the descriptor; little-endian. */
int SEModelLoadFromMemoryEx(SEModel *model, const unsigned char *data, size_t size, int flags, size_t *rSize)
{
	NEED(model && rSize);
	if (model->locks) return N_E_STATE;
	if (!data || size < 9 || memcmp(data, "SEM1", 4)) return N_E_ARGUMENT;
	uint32_t count = readLittleEndian(data + 5, 4);
	if (count > (size - 9) / ENTRY_SIZE) return N_E_ARGUMENT;
	Entry *entries = calloc(count + 1, sizeof(Entry));
	if (!entries) abort();
	for (uint32_t i = 0; i < count; i++) {
		const unsigned char *p = data + 9 + (size_t) i * ENTRY_SIZE;
		entries[i].refId = (int32_t) readLittleEndian(p, 4);
		entries[i].quality = p[4];
		entries[i].width = readLittleEndian(p + 5, 2);
		entries[i].height = readLittleEndian(p + 7, 2);
		memcpy(entries[i].descriptor, p + 9, DESCRIPTOR_SIZE);
		if (entries[i].refId > model->lastRefId) model->lastRefId = entries[i].refId;
	}
	free(model->entries);
	model->entries = entries;
	model->count = count;
	model->generalized = data[4] != 0;
	*rSize = 9 + (size_t) count * ENTRY_SIZE;
	return N_OK;
}

int SEModelLoadFromMemoryN(SEModel *model, NBuffer *buffer, int flags, size_t *rSize)
{
	NEED(buffer);
	return SEModelLoadFromMemoryEx(model, buffer->data, buffer->size, flags, rSize);
}

/* ---- The engine and its settings ---- */

static const NProperty DEFAULT_PROPERTIES[] = {
	{ "NumThreads", N_PROPERTY_INT, 1 },
	{ "EnhanceMask", N_PROPERTY_INT, 0 },
	{ "LrnUseColorInformation", N_PROPERTY_INT, 0 },
	{ "RecUseColorInformation", N_PROPERTY_INT, 0 },
	{ "LrnMode", N_PROPERTY_INT, 2 },
	{ "GeneralizationThreshold", N_PROPERTY_DOUBLE, 0, 0.5 },
	{ "LrnFeatureType", N_PROPERTY_INT, 3 },
	{ "RecFeatureType", N_PROPERTY_INT, 3 },
	{ "LrnShapeScalingLevel", N_PROPERTY_INT, 1 },
	{ "RecShapeScalingLevel", N_PROPERTY_INT, 1 },
	{ "LrnImageRescaleFactor", N_PROPERTY_DOUBLE, 0, 1.0 },
	{ "RecImageRescaleFactor", N_PROPERTY_DOUBLE, 0, 1.0 },
	{ "RecSpeed", N_PROPERTY_INT, 0 },
	{ "RecTrackingRecognitionPeriod", N_PROPERTY_INT, 10 },
	{ "UseTracking", N_PROPERTY_INT, 0 },
	{ "RecTransformType", N_PROPERTY_INT, TRANSFORM_AUTO },
	{ "RecThreshold", N_PROPERTY_DOUBLE, 0, 0.8 },
	{ "AdaptingSep", N_PROPERTY_INT, 0 },
};
#define PROPERTY_COUNT ((int) (sizeof DEFAULT_PROPERTIES / sizeof DEFAULT_PROPERTIES[0]))

typedef struct { SEModel *model; NValue *id; int foundLast; } HeldModel;

typedef struct {
	NObject base;
	double score;
	NValue *modelId;
	SEShape *shape;
	double x, y;
	int transformType, tracked;
} SEDetails;

typedef struct {
	NObject base;
	NProperty properties[PROPERTY_COUNT];
	HeldModel *held;
	int heldCount;
	SEDetails **details;
	int detailsCount;
	SizeI trackingSize;
	float horizontalResolution, verticalResolution;
	int resolutionIsAspectRatio;
	SizeI imageSize;
	double *background;
	int frames;
	uint32_t objectModel[256], holderModel[256];
} SEEngine;

static NProperty *setting(SEEngine *engine, const char *name)
{
	return NObjectFindProperty(engine, name);
}

static void release(HeldModel *held)
{
	held->model->locks--;
	NObjectUnref(held->model);
	NObjectUnref(held->id);
}

static void dropDetails(SEEngine *engine)
{
	for (int i = 0; i < engine->detailsCount; i++) NObjectUnref(engine->details[i]);
	free(engine->details);
	engine->details = NULL;
	engine->detailsCount = 0;
}

static void destroyEngine(NObject *object)
{
	SEEngine *engine = (SEEngine *) object;
	for (int i = 0; i < engine->heldCount; i++) release(&engine->held[i]);
	free(engine->held);
	dropDetails(engine);
	free(engine->background);
}

int SECreate(SEEngine **rhValue)
{
	NEED(rhValue);
	SEEngine *engine = NObjectNew(&SEEngineType, sizeof(SEEngine), destroyEngine);
	memcpy(engine->properties, DEFAULT_PROPERTIES, sizeof DEFAULT_PROPERTIES);
	engine->base.properties = engine->properties;
	engine->base.propertyCount = PROPERTY_COUNT;
	*rhValue = engine;
	return N_OK;
}

int SECreateModelEx(SEEngine *engine, int flags, SEModel **rhModel)
{
	NEED(engine && rhModel);
	*rhModel = NObjectNew(&SEModelType, sizeof(SEModel), destroyModel);
	return N_OK;
}

/* ---- Learning ---- */

static Box intersect(Box a, Box b)
{
	Box r = { a.x0 > b.x0 ? a.x0 : b.x0, a.y0 > b.y0 ? a.y0 : b.y0, a.x1 < b.x1 ? a.x1 : b.x1, a.y1 < b.y1 ? a.y1 : b.y1 };
	return r;
}

/* The region to learn: the image, narrowed to the mask's nonzero pixels and to the shape's bounding box. */
static int learn(SEModel *model, const NImage *image, const Integral *integral, const NImage *mask,
		const SEShape *shape, int *refId)
{
	Box region = { 0, 0, image->width, image->height };
	*refId = 0;
	if (mask) {
		Box found = { mask->width, mask->height, 0, 0 };
		for (int y = 0; y < mask->height; y++)
			for (int x = 0; x < mask->width; x++)
				if (mask->pixels[(size_t) y * mask->width + x]) {
					Box pixel = { x < found.x0 ? x : found.x0, y < found.y0 ? y : found.y0,
							x >= found.x1 ? x + 1 : found.x1, y + 1 };
					found = pixel;
				}
		if (found.x1 == 0) return MASK_IS_EMPTY;
		region = intersect(region, found);
	}
	if (shape) {
		if (shape->count < 3) return SHAPE_NOT_VALID;
		PointD low = shape->points[0], high = low;
		for (int i = 1; i < shape->count; i++) {
			low.x = fmin(low.x, shape->points[i].x);
			low.y = fmin(low.y, shape->points[i].y);
			high.x = fmax(high.x, shape->points[i].x);
			high.y = fmax(high.y, shape->points[i].y);
		}
		Box box = { (int) fmax(0, floor(low.x)), (int) fmax(0, floor(low.y)),
				(int) fmin(image->width, ceil(high.x)), (int) fmin(image->height, ceil(high.y)) };
		region = intersect(region, box);
	}
	if (region.x1 <= region.x0 || region.y1 <= region.y0) return NOTHING_TO_LEARN;
	double count = (double) (region.x1 - region.x0) * (region.y1 - region.y0);
	double mean = boxSum(integral, integral->sums, region) / count;
	double variance = boxSum(integral, integral->squares, region) / count - mean * mean;
	double deviation = variance > 0 ? sqrt(variance) : 0;
	if (deviation < 1) return NOTHING_TO_LEARN;
	if (!(model->entries = realloc(model->entries, (model->count + 1) * sizeof(Entry)))) abort();
	Entry *entry = &model->entries[model->count++];
	double means[DESCRIPTOR_SIZE];
	cellMeans(integral, region, means);
	for (int i = 0; i < DESCRIPTOR_SIZE; i++) entry->descriptor[i] = (unsigned char) lround(means[i]);
	entry->refId = *refId = ++model->lastRefId;
	entry->quality = (unsigned char) fmin(255, lround(2 * deviation));
	entry->width = region.x1 - region.x0;
	entry->height = region.y1 - region.y0;
	model->generalized = 0;
	return SUCCEEDED;
}

int SELrnAddToModelEx(SEEngine *engine, SEModel *model, NImage *image, int count, NImage **masks,
		SEShape **shapes, int *arRefIds, int *arStatuses)
{
	NEED(engine && model && image);
	if (count < 0) return N_E_ARGUMENT;
	NEED(count == 0 || (arRefIds && arStatuses));
	if (model->locks) return N_E_STATE;
	for (int i = 0; masks && i < count; i++)
		if (masks[i] && (masks[i]->width != image->width || masks[i]->height != image->height)) return N_E_ARGUMENT;
	Integral integral;
	integralInit(&integral, image);
	for (int i = 0; i < count; i++)
		arStatuses[i] = learn(model, image, &integral, masks ? masks[i] : NULL, shapes ? shapes[i] : NULL,
				&arRefIds[i]);
	integralFree(&integral);
	return N_OK;
}

int SELrnAddToModel(SEEngine *engine, SEModel *model, NImage *image, int *rRefId, int *rStatus)
{
	NEED(engine && model && image && rRefId && rStatus);
	if (model->locks) return N_E_STATE;
	Integral integral;
	integralInit(&integral, image);
	*rStatus = learn(model, image, &integral, NULL, NULL, rRefId);
	integralFree(&integral);
	return N_OK;
}

int SELrnRemoveFromModel(SEEngine *engine, SEModel *model, int refId)
{
	NEED(engine && model);
	if (model->locks) return N_E_STATE;
	Entry *entry = findEntry(model, refId);
	if (!entry) return N_E_ARGUMENT;
	memmove(entry, entry + 1, (model->entries + --model->count - entry) * sizeof(Entry));
	model->generalized = 0;
	return N_OK;
}

int SELrnGeneralizeModel(SEEngine *engine, SEModel *model, int *rStatus)
{
	NEED(engine && model && rStatus);
	*rStatus = model->count ? SUCCEEDED : MODEL_IS_EMPTY;
	if (model->count) model->generalized = 1;
	return N_OK;
}

/* ---- Recognition ---- */

static int findHeld(SEEngine *engine, const NValue *id)
{
	for (int i = 0; i < engine->heldCount; i++)
		if (NValueEquals(engine->held[i].id, id)) return i;
	return -1;
}

int SERecAddModelExN(SEEngine *engine, SEModel *model, NValue *modelId, int *rStatus)
{
	NEED(engine && model && modelId && rStatus);
	if (findHeld(engine, modelId) >= 0) return N_E_ARGUMENT;
	*rStatus = !model->count ? MODEL_IS_EMPTY : !model->generalized ? MODEL_IS_NOT_GENERALIZED : SUCCEEDED;
	if (*rStatus != SUCCEEDED) return N_OK;
	if (!(engine->held = realloc(engine->held, (engine->heldCount + 1) * sizeof(HeldModel)))) abort();
	HeldModel held = { NObjectRef(model), NValueCopy(modelId), 0 };
	engine->held[engine->heldCount++] = held;
	model->locks++;
	return N_OK;
}

int SERecRemoveModelN(SEEngine *engine, NValue *modelId)
{
	NEED(engine && modelId);
	int i = findHeld(engine, modelId);
	if (i < 0) return N_E_ARGUMENT;
	release(&engine->held[i]);
	memmove(engine->held + i, engine->held + i + 1, (--engine->heldCount - i) * sizeof(HeldModel));
	return N_OK;
}

int SERecRemoveAllModels(SEEngine *engine)
{
	NEED(engine);
	for (int i = 0; i < engine->heldCount; i++) release(&engine->held[i]);
	engine->heldCount = 0;
	return N_OK;
}

int SERecGetModelIdsN(SEEngine *engine, NValue **modelIds, int count)
{
	NEED(engine);
	if (!modelIds) return engine->heldCount;
	if (count > engine->heldCount) count = engine->heldCount;
	for (int i = 0; i < count; i++) modelIds[i] = NValueCopy(engine->held[i].id);
	return count < 0 ? 0 : count;
}

static double correlate(const double *means, const unsigned char *descriptor)
{
	double a = 0, b = 0, ab = 0, aa = 0, bb = 0;
	for (int i = 0; i < DESCRIPTOR_SIZE; i++) {
		a += means[i] / DESCRIPTOR_SIZE;
		b += descriptor[i] / (double) DESCRIPTOR_SIZE;
	}
	for (int i = 0; i < DESCRIPTOR_SIZE; i++) {
		ab += (means[i] - a) * (descriptor[i] - b);
		aa += (means[i] - a) * (means[i] - a);
		bb += (descriptor[i] - b) * (descriptor[i] - b);
	}
	return aa > 0 && bb > 0 && ab > 0 ? ab / sqrt(aa * bb) : 0;
}

static void destroyDetails(NObject *object)
{
	NObjectUnref(((SEDetails *) object)->modelId);
	NObjectUnref(((SEDetails *) object)->shape);
}

static SEDetails *newDetails(SEEngine *engine, HeldModel *held, double score, Box window)
{
	SEDetails *details = NObjectNew(&SERecognitionDetailsType, sizeof(SEDetails), destroyDetails);
	int type = setting(engine, "RecTransformType")->intValue;
	details->score = score;
	details->modelId = NValueCopy(held->id);
	details->x = window.x0;
	details->y = window.y0;
	details->transformType = type == TRANSFORM_AUTO ? TRANSFORM_SIMILARITY : type;
	details->tracked = setting(engine, "UseTracking")->intValue && held->foundLast;
	SEShape *shape = details->shape = newShape();
	PointD corners[4] = { { window.x0, window.y0 }, { window.x1, window.y0 }, { window.x1, window.y1 },
			{ window.x0, window.y1 } };
	for (int i = 0; i < 4; i++) SEShapeAddPointEx(shape, &corners[i]);
	shape->locked = 1;
	return details;
}

/* Slides each entry's window over the image and keeps each model's best match. */
int SERecRecognizeImageEx(SEEngine *engine, NImage *image, int *rIsRecognized)
{
	NEED(engine && image && rIsRecognized);
	dropDetails(engine);
	Integral integral;
	integralInit(&integral, image);
	double means[DESCRIPTOR_SIZE];
	for (int m = 0; m < engine->heldCount; m++) {
		HeldModel *held = &engine->held[m];
		double best = -1;
		Box bestWindow = { 0, 0, 0, 0 };
		for (int e = 0; e < held->model->count; e++) {
			Entry *entry = &held->model->entries[e];
			int side = entry->width < entry->height ? entry->width : entry->height;
			int step = side / CELLS > 1 ? side / CELLS : 1;
			for (int y = 0; y + entry->height <= image->height; y += step)
				for (int x = 0; x + entry->width <= image->width; x += step) {
					Box window = { x, y, x + entry->width, y + entry->height };
					cellMeans(&integral, window, means);
					double score = correlate(means, entry->descriptor);
					if (score > best) {
						best = score;
						bestWindow = window;
					}
				}
		}
		int found = best >= 0 && best >= setting(engine, "RecThreshold")->doubleValue;
		if (found) {
			if (!(engine->details = realloc(engine->details, (engine->detailsCount + 1) * sizeof(SEDetails *))))
				abort();
			engine->details[engine->detailsCount++] = newDetails(engine, held, best, bestWindow);
		}
		held->foundLast = found;
	}
	integralFree(&integral);
	*rIsRecognized = engine->detailsCount > 0;
	return N_OK;
}

int SERecGetRecognitionDetailsCount(SEEngine *engine, int *rValue)
{
	NEED(engine && rValue);
	*rValue = engine->detailsCount;
	return N_OK;
}

int SERecGetRecognitionDetailsEx(SEEngine *engine, int index, SEDetails **rhValue)
{
	NEED(engine && rhValue);
	if (index < 0 || index >= engine->detailsCount) return N_E_INDEX;
	*rhValue = NObjectRef(engine->details[index]);
	return N_OK;
}

int SERecGetAllRecognitionDetailsEx(SEEngine *engine, SEDetails **values, int valuesLength)
{
	NEED(engine);
	int count = valuesLength < engine->detailsCount ? valuesLength : engine->detailsCount;
	if (count <= 0) return 0;
	NEED(values);
	for (int i = 0; i < count; i++) values[i] = NObjectRef(engine->details[i]);
	return count;
}

int SERecGetTrackingImageSize(SEEngine *engine, SizeI *value)
{
	NEED(engine && value);
	*value = engine->trackingSize;
	return N_OK;
}

int SERecSetTrackingImageSize(SEEngine *engine, const SizeI *value)
{
	NEED(engine && value);
	if (value->width < 0 || value->height < 0) return N_E_ARGUMENT;
	engine->trackingSize = *value;
	return N_OK;
}

int SERecSetTrackingImageSizeEx(SEEngine *engine, const SizeI *size, float horizontalResolution,
		float verticalResolution, int resolutionIsAspectRatio)
{
	int result = SERecSetTrackingImageSize(engine, size);
	if (result < 0) return result;
	engine->horizontalResolution = horizontalResolution;
	engine->verticalResolution = verticalResolution;
	engine->resolutionIsAspectRatio = resolutionIsAspectRatio != 0;
	return N_OK;
}

int SERecGetTrackingImageHorizontalResolution(SEEngine *engine, float *rValue)
{
	NEED(engine && rValue);
	*rValue = engine->horizontalResolution;
	return N_OK;
}

int SERecGetTrackingImageVerticalResolution(SEEngine *engine, float *rValue)
{
	NEED(engine && rValue);
	*rValue = engine->verticalResolution;
	return N_OK;
}

int SERecGetTrackingImageResolutionIsAspectRatio(SEEngine *engine, int *rValue)
{
	NEED(engine && rValue);
	*rValue = engine->resolutionIsAspectRatio;
	return N_OK;
}

/* ---- Recognition details ---- */

int SERecDetailsGetScore(SEDetails *details, double *rValue)
{
	NEED(details && rValue);
	*rValue = details->score;
	return N_OK;
}

int SERecDetailsIsTracked(SEDetails *details, int *rValue)
{
	NEED(details && rValue);
	*rValue = details->tracked;
	return N_OK;
}

int SERecDetailsGetModelIdN(SEDetails *details, NValue **rhValue)
{
	NEED(details && rhValue);
	*rhValue = NValueCopy(details->modelId);
	return N_OK;
}

int SERecDetailsGetTransformType(SEDetails *details, int *rValue)
{
	NEED(details && rValue);
	*rValue = details->transformType;
	return N_OK;
}

/* Each transform type fits a translation, so all give the same shape and matrices. */
static int checkTransformType(int transformType)
{
	return transformType < TRANSFORM_AUTO || transformType > TRANSFORM_SIMILARITY ? N_E_ARGUMENT : N_OK;
}

int SERecDetailsGetShapeEx(SEDetails *details, int transformType, SEShape **rhShape)
{
	NEED(details && rhShape);
	if (checkTransformType(transformType)) return N_E_ARGUMENT;
	*rhShape = NObjectRef(details->shape);
	return N_OK;
}

int SERecDetailsGetShape(SEDetails *details, SEShape **rhValue)
{
	return SERecDetailsGetShapeEx(details, TRANSFORM_AUTO, rhValue);
}

/* A 3 x 3 row-major translation to the window's origin, or back from it. */
static int transform(SEDetails *details, int transformType, int inverse, double *value)
{
	NEED(details && value);
	if (checkTransformType(transformType)) return N_E_ARGUMENT;
	double matrix[9] = { 1, 0, inverse ? 0 - details->x : details->x, 0, 1, inverse ? 0 - details->y : details->y,
			0, 0, 1 };
	memcpy(value, matrix, sizeof matrix);
	return N_OK;
}

int SERecDetailsGetModelToImageTransform(SEDetails *details, double *value)
{
	return transform(details, TRANSFORM_AUTO, 0, value);
}

int SERecDetailsGetImageToModelTransform(SEDetails *details, double *value)
{
	return transform(details, TRANSFORM_AUTO, 1, value);
}

int SERecDetailsGetModelToImageTransformEx(SEDetails *details, int transformType, double *value)
{
	return transform(details, transformType, 0, value);
}

int SERecDetailsGetImageToModelTransformEx(SEDetails *details, int transformType, double *value)
{
	return transform(details, transformType, 1, value);
}

/* ---- Separation ---- */

static void dropBackground(SEEngine *engine)
{
	free(engine->background);
	engine->background = NULL;
	engine->frames = 0;
}

static NImage *backgroundImage(SEEngine *engine)
{
	NImage *image = NImageNew(engine->imageSize.width, engine->imageSize.height);
	for (size_t i = 0; i < (size_t) image->width * image->height; i++)
		image->pixels[i] = (unsigned char) lround(engine->background[i]);
	return image;
}

int SESepGetImageSize(SEEngine *engine, SizeI *value)
{
	NEED(engine && value);
	*value = engine->imageSize;
	return N_OK;
}

int SESepSetImageSize(SEEngine *engine, const SizeI *value)
{
	NEED(engine && value);
	engine->imageSize = *value;
	dropBackground(engine);
	return N_OK;
}

int SESepAccumulateBackgroundEx(SEEngine *engine, NImage *image, NImage **rhBackground, int *rNeedMoreFrames)
{
	NEED(engine && image && rhBackground && rNeedMoreFrames);
	if (!engine->frames && !engine->imageSize.width && !engine->imageSize.height) {
		SizeI size = { image->width, image->height };
		engine->imageSize = size;
	}
	if (image->width != engine->imageSize.width || image->height != engine->imageSize.height) return N_E_ARGUMENT;
	size_t count = (size_t) image->width * image->height;
	if (!engine->background && !(engine->background = calloc(count + 1, sizeof(double)))) abort();
	for (size_t i = 0; i < count; i++)
		engine->background[i] += (image->pixels[i] - engine->background[i]) / (engine->frames + 1);
	engine->frames++;
	*rNeedMoreFrames = engine->frames < 3;
	*rhBackground = backgroundImage(engine);
	return N_OK;
}

static double total(const uint32_t *model)
{
	double sum = 0;
	for (int i = 0; i < 256; i++) sum += model[i];
	return sum;
}

int SESepSeparateEx(SEEngine *engine, NImage *image, NImage **rhMask, NImage **rhBackground,
		NImage **rhSegmented, int *rIsForeground)
{
	NEED(engine && image && rhMask && rhBackground && rhSegmented && rIsForeground);
	if (!engine->frames) return N_E_STATE;
	if (image->width != engine->imageSize.width || image->height != engine->imageSize.height) return N_E_ARGUMENT;
	size_t count = (size_t) image->width * image->height;
	NImage *mask = NImageNew(image->width, image->height), *segmented = NImageNew(image->width, image->height);
	double objectTotal = total(engine->objectModel), holderTotal = total(engine->holderModel);
	uint32_t seen[256] = { 0 };
	int any = 0, adapting = setting(engine, "AdaptingSep")->intValue;
	for (size_t i = 0; i < count; i++) {
		unsigned char gray = image->pixels[i];
		int foreground = fabs(gray - engine->background[i]) > 25;
		if (foreground && holderTotal > 0 && engine->holderModel[gray] / holderTotal
				> (objectTotal > 0 ? engine->objectModel[gray] / objectTotal : 0))
			foreground = 0;
		if (foreground) {
			mask->pixels[i] = 255;
			segmented->pixels[i] = gray;
			seen[gray]++;
			any = 1;
		} else if (adapting) {
			engine->background[i] += (gray - engine->background[i]) / 10;
		}
	}
	for (int i = 0; i < 256; i++) engine->objectModel[i] += seen[i];
	*rhMask = mask;
	*rhBackground = backgroundImage(engine);
	*rhSegmented = segmented;
	*rIsForeground = any;
	return N_OK;
}

/* The object model: "SEOB", u16 n, then n x (u8 gray level, u32 count) for the levels seen. */
static size_t modelSize(const uint32_t *model)
{
	size_t size = 6;
	for (int i = 0; i < 256; i++) size += model[i] ? 5 : 0;
	return size;
}

static int readModel(uint32_t *model, const unsigned char *data, size_t size, size_t *rSize)
{
	NEED(rSize);
	if (!data || size < 6 || memcmp(data, "SEOB", 4)) return N_E_ARGUMENT;
	size_t levels = readLittleEndian(data + 4, 2);
	if (size < 6 + 5 * levels) return N_E_ARGUMENT;
	memset(model, 0, 256 * sizeof(uint32_t));
	for (size_t i = 0; i < levels; i++) model[data[6 + 5 * i]] = readLittleEndian(data + 7 + 5 * i, 4);
	*rSize = 6 + 5 * levels;
	return N_OK;
}

int SESepGetObjectModelSizeEx(SEEngine *engine, int flags, size_t *rValue)
{
	NEED(engine && rValue);
	*rValue = modelSize(engine->objectModel);
	return N_OK;
}

int SESepSaveObjectModelToMemoryEx(SEEngine *engine, unsigned char *buffer, size_t size, int flags, size_t *rSize)
{
	NEED(engine && rSize);
	size_t needed = modelSize(engine->objectModel);
	if (size < needed) return N_E_ARGUMENT;
	NEED(buffer);
	memcpy(buffer, "SEOB", 4);
	writeLittleEndian(buffer + 4, (uint32_t) (needed - 6) / 5, 2);
	unsigned char *p = buffer + 6;
	for (int i = 0; i < 256; i++)
		if (engine->objectModel[i]) {
			*p = (unsigned char) i;
			writeLittleEndian(p + 1, engine->objectModel[i], 4);
			p += 5;
		}
	*rSize = needed;
	return N_OK;
}

int SESepSaveObjectModelToMemoryDstN(SEEngine *engine, NBuffer *buffer, int flags, size_t *rSize)
{
	NEED(buffer);
	return SESepSaveObjectModelToMemoryEx(engine, buffer->data, buffer->size, flags, rSize);
}

int SESepSaveObjectModelToMemoryN(SEEngine *engine, int flags, NBuffer **rhValue)
{
	NEED(engine && rhValue);
	size_t size = modelSize(engine->objectModel);
	NBuffer *buffer = NBufferNew(NULL, size);
	SESepSaveObjectModelToMemoryEx(engine, buffer->data, size, flags, &size);
	*rhValue = buffer;
	return N_OK;
}

int SESepLoadObjectModelFromMemoryEx(SEEngine *engine, const unsigned char *data, size_t size, int flags,
		size_t *rSize)
{
	NEED(engine);
	return readModel(engine->objectModel, data, size, rSize);
}

int SESepLoadObjectModelFromMemoryN(SEEngine *engine, NBuffer *buffer, int flags, size_t *rSize)
{
	NEED(buffer);
	return SESepLoadObjectModelFromMemoryEx(engine, buffer->data, buffer->size, flags, rSize);
}

int SESepLoadHolderModelFromMemoryEx(SEEngine *engine, const unsigned char *data, size_t size, int flags,
		size_t *rSize)
{
	NEED(engine);
	return readModel(engine->holderModel, data, size, rSize);
}

int SESepLoadHolderModelFromMemoryN(SEEngine *engine, NBuffer *buffer, int flags, size_t *rSize)
{
	NEED(buffer);
	return SESepLoadHolderModelFromMemoryEx(engine, buffer->data, buffer->size, flags, rSize);
}

int SESepResetObjectModel(SEEngine *engine)
{
	NEED(engine);
	memset(engine->objectModel, 0, sizeof engine->objectModel);
	return N_OK;
}

int SESepResetHolderModel(SEEngine *engine)
{
	NEED(engine);
	memset(engine->holderModel, 0, sizeof engine->holderModel);
	return N_OK;
}

int SESepResetBackgroundModel(SEEngine *engine)
{
	NEED(engine);
	dropBackground(engine);
	return N_OK;
}
