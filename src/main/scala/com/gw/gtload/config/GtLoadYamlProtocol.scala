package com.gw.gtload.config

import net.jcazevedo.moultingyaml._

/**
 * YAML formats of the GT-Load config: keys are the case-class field names, and an Option field
 * may be absent.
 */
object GtLoadYamlProtocol extends DefaultYamlProtocol with GtYamlFormats {
  implicit val gtKeyValuePairFormat: YamlFormat[GtKeyValuePair] = yamlFormat2(GtKeyValuePair)
  implicit val gtMetadataFormat: YamlFormat[GtMetadata] = yamlFormat4(GtMetadata)
  implicit val gtWorkloadFormat: YamlFormat[GtWorkload] = yamlFormat6(GtWorkload)
  implicit val gtFeedFormat: YamlFormat[GtFeed] = yamlFormat5(GtFeed)
  implicit val gtScenarioFormat: YamlFormat[GtScenario] = yamlFormat8(GtScenario)
  implicit val assertionFormat: YamlFormat[Assertion] = yamlFormat2(Assertion)
  implicit val gtExecFormat: YamlFormat[GtExec] = yamlFormat2(GtExec)
  implicit val gtLoadFormat: YamlFormat[GtLoad] = yamlFormat4(GtLoad)
}
