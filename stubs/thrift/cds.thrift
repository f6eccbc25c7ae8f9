// Stand-in for the platform library's cast coordination service (com.amazon.whisperlink.cds),
// with the calls that SinkCoordinationService implements. Compiled by the build (pom.xml).
include "device.thrift"

namespace java com.amazon.whisperlink.cds

enum VideoQuality {
  LOW = 0
  MEDIUM = 1
  HIGH = 2
}

service CDSSinkCoordinationService {
  void hintVideoQuality(1: VideoQuality qualityHint)
  void becomeDiscoverable()
  void allowConnection(1: device.Device targetDevice)
  map<string, string> getSinkInfo()
}
