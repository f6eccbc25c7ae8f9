// Stand-in for the platform library's device types (com.amazon.whisperlink.service): only the
// fields that the sink reads. Compiled by the build (pom.xml) with cds.thrift.
namespace java com.amazon.whisperlink.service

struct Route {
  1: optional string uri
}

struct Device {
  1: optional string cdsId
  2: optional string friendlyName
  3: optional map<string, Route> routes
}
