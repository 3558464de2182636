// The native geo index behind com.quarinex.joust.geo.S2Geo, on the S2 geometry library.
#include <jni.h>

#include <algorithm>
#include <cstdint>
#include <vector>

#include <s2/s2closest_point_query.h>
#include <s2/s2earth.h>
#include <s2/s2latlng.h>
#include <s2/s2point_index.h>

namespace {

struct Index {
  bool trackNulls;
  S2PointIndex<int32_t> points;
  // With trackNulls, the null flags of every record of every batch.
  std::vector<std::vector<bool>> nulls;
  int batches = 0;
};

struct Finder {
  Index* index;
  int16_t* probeOut;
  int32_t* buildOut;
  int maxMatches;
  bool beyond;
  S2ClosestPointQuery<int32_t> query;
  const uint8_t* latValidity;
  const float* lat;
  const uint8_t* lonValidity;
  const float* lon;
  int probeRecords;
  // The probe record whose matches are pending, and where the next call goes on in them.
  int probe;
  std::vector<int32_t> pending;
  size_t next;

  Finder(Index* index, S1ChordAngle distance) : index(index), query(&index->points) {
    query.mutable_options()->set_inclusive_max_distance(distance);
  }
};

bool valid(const uint8_t* validity, int i) {
  return (validity[i >> 3] >> (i & 7)) & 1;
}

bool point(const uint8_t* latValidity, const float* lat, const uint8_t* lonValidity, const float* lon, int i, S2Point* p) {
  if(!valid(latValidity, i) || !valid(lonValidity, i)) {
    return false;
  }
  *p = S2LatLng::FromDegrees(lat[i], lon[i]).ToPoint();
  return true;
}

// The build ids that match probe record i, in ascending order.
void load(Finder* f, int i) {
  f->pending.clear();
  f->next = 0;
  S2Point p;
  if(!point(f->latValidity, f->lat, f->lonValidity, f->lon, i, &p)) {
    return;
  }
  S2ClosestPointQuery<int32_t>::PointTarget target(p);
  std::vector<int32_t> near;
  for(const auto& result : f->query.FindClosestPoints(&target)) {
    near.push_back(result.data());
  }
  std::sort(near.begin(), near.end());
  if(!f->beyond) {
    f->pending.swap(near);
    return;
  }
  const auto& nulls = f->index->nulls;
  for(int32_t b = 0; b < (int32_t) nulls.size(); b++) {
    for(int32_t r = 0; r < (int32_t) nulls[b].size(); r++) {
      const int32_t id = (b << 16) | r;
      if(!nulls[b][r] && !std::binary_search(near.begin(), near.end(), id)) {
        f->pending.push_back(id);
      }
    }
  }
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_quarinex_joust_geo_S2Geo_createIndex(JNIEnv*, jclass, jboolean trackNulls) {
  Index* index = new Index();
  index->trackNulls = trackNulls;
  return (jlong) index;
}

JNIEXPORT jlong JNICALL Java_com_quarinex_joust_geo_S2Geo_deleteIndex(JNIEnv*, jclass, jlong handle) {
  delete (Index*) handle;
  return 0;
}

JNIEXPORT void JNICALL Java_com_quarinex_joust_geo_S2Geo_addToIndex(JNIEnv*, jclass, jlong handle,
    jlong latValidity, jlong latData, jlong lonValidity, jlong lonData, jint count) {
  Index* index = (Index*) handle;
  const int32_t batch = index->batches++;
  std::vector<bool> nulls(count);
  S2Point p;
  for(int32_t r = 0; r < count; r++) {
    if(point((const uint8_t*) latValidity, (const float*) latData, (const uint8_t*) lonValidity, (const float*) lonData, r, &p)) {
      index->points.Add(p, (batch << 16) | r);
    } else {
      nulls[r] = true;
    }
  }
  if(index->trackNulls) {
    index->nulls.push_back(std::move(nulls));
  }
}

JNIEXPORT jlong JNICALL Java_com_quarinex_joust_geo_S2Geo_createFinder(JNIEnv*, jclass, jlong handle,
    jlong probeOut, jlong buildOut, jdouble distanceInMeters, jint maxMatches, jboolean beyond) {
  Finder* f = new Finder((Index*) handle, S2Earth::MetersToChordAngle(distanceInMeters));
  f->probeOut = (int16_t*) probeOut;
  f->buildOut = (int32_t*) buildOut;
  f->maxMatches = maxMatches;
  f->beyond = beyond;
  return (jlong) f;
}

JNIEXPORT void JNICALL Java_com_quarinex_joust_geo_S2Geo_initFinder(JNIEnv*, jclass, jlong handle,
    jlong latValidity, jlong latData, jlong lonValidity, jlong lonData, jint probeRecords) {
  Finder* f = (Finder*) handle;
  f->latValidity = (const uint8_t*) latValidity;
  f->lat = (const float*) latData;
  f->lonValidity = (const uint8_t*) lonValidity;
  f->lon = (const float*) lonData;
  f->probeRecords = probeRecords;
  f->probe = -1;
  f->pending.clear();
  f->next = 0;
}

// Writes up to maxMatches pairs; the count is negated when the probe batch ends in this call.
JNIEXPORT jint JNICALL Java_com_quarinex_joust_geo_S2Geo_checkIndex(JNIEnv*, jclass, jlong handle) {
  Finder* f = (Finder*) handle;
  int n = 0;
  while(n < f->maxMatches) {
    if(f->next == f->pending.size()) {
      if(f->probe + 1 >= f->probeRecords) {
        return -n;
      }
      load(f, ++f->probe);
      continue;
    }
    f->probeOut[n] = (int16_t) f->probe;
    f->buildOut[n] = f->pending[f->next++];
    n++;
  }
  return n;
}

JNIEXPORT void JNICALL Java_com_quarinex_joust_geo_S2Geo_deleteFinder(JNIEnv*, jclass, jlong handle) {
  delete (Finder*) handle;
}

}
