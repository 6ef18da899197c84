/*
 * Describes one gt_feeds entry of the load config, checks it, and turns it into a Gatling feeder.
 * validate collects error strings from the id and deprecated-field checks, then from
 * validateFeedClass and validateFeedArgs, each prefixed with a path such as gt_feeds['id']. The
 * feed class is loaded by reflection, must implement ITestFeed, and gets the feed_args map, once
 * through validate and again through initialize in makeFeed. makeFeed collects nothing: bad
 * settings surface as thrown exceptions.
 */
package com.gw.gtload.config

import scala.jdk.CollectionConverters.ListHasAsScala
import scala.collection.mutable
import io.gatling.core.feeder.Feeder
import com.gw.gtload.ITestFeed

case class GtFeed(
    id:String,                          // custom feed id, must be a valid identifier
    options:Option[String],             // deprecated and unused
    csv:Option[String],                 // deprecated and unused
    feed_class:Option[String],          // Feed class (Java) implementing ITestFeed, e.g. 'com.gw.tools.MyFeed'
    feed_args:Option[Seq[GtKeyValuePair]] // Feed class arguments (Optional)
)
extends Validatable {
    
    def validate:Seq[String] = {
        
        var errBuf = mutable.ArrayBuffer.empty[String]
        
        if(id.isEmpty) {
            errBuf += s"gt_feeds[''].id: cannot be empty"
        }
        if(!GtLoadConfig.isIdentifier(id)) {
            errBuf += s"gt_feeds['${id}'].id: '${id}' is not a valid id (must start with letter or underscore, followed by zero or more letters, digits, or underscores)"
        }
        // Unlike csv, a set options value only logs a warning, so it never makes validation fail.
        if(options.isDefined) {
            GtLoadConfig.logger.warn("gt_feeds['{}'].options: 'options' param is unused and deprecated", id)
        }
        if(csv.isDefined) {
            errBuf += s"gt_feeds['${id}'].csv: 'csv' param is unused and deprecated"
        }
        errBuf ++= validateFeedClass
        errBuf ++= validateFeedArgs
        
        errBuf.toSeq
    }
    
    def validateFeedClass:Seq[String] = {
        var errBuf = mutable.ArrayBuffer.empty[String]
        val yamlPathPrefix = s"gt_feeds['${id}']"
        if(feed_class.isEmpty) {
            errBuf += (s"${yamlPathPrefix}.feed_class: feed_class required")
            // Returning early avoids a Class.forName lookup when there is no class name to load.
            return errBuf.toSeq
        }
        
        // check class is found
        val testFeedClass:Option[Class[_]] = {
            if(feed_class.isDefined) try {
                Some(Class.forName(feed_class.get))
            }
            catch {
                case e:ClassNotFoundException =>
                    errBuf += (s"${yamlPathPrefix}.feed_class: class '${feed_class.get}' not found")
                    None
            }
            else {
                None
            }
        }
        
        // check class implements ITestFeed
        if(testFeedClass.isDefined) {
            val TEST_FEED_INTF = "com.gw.gtload.ITestFeed"
            val testFeedIntf = Class.forName(TEST_FEED_INTF)
            if(testFeedIntf.isAssignableFrom(testFeedClass.get)) {
                // The class needs a no-argument constructor; reflection failures other than
                // ClassNotFoundException are not caught and escape from validate.
                val testFeed = testFeedClass.get.getDeclaredConstructor().newInstance().asInstanceOf[ITestFeed]
                val javaBuf = testFeed.validate(GtLoadConfig.argsToMap(feed_args).toMap)
                // The feed's own messages come back as a Java list; each gets the feed_class path
                // prefix.
                errBuf ++= javaBuf.asScala.map(s => s"${yamlPathPrefix}.feed_class: $s").toSeq
            }
            else {
                errBuf += (s"${yamlPathPrefix}.feed_class: class ${feed_class.get} is not a $TEST_FEED_INTF")
            }
        }
        
        errBuf.toSeq
    }
    
    def validateFeedArgs:Seq[String] = {
        var errBuf = mutable.ArrayBuffer.empty[String]
        val yamlPathPrefix = s"gt_feeds['${id}']"
        
        if(feed_args.isDefined) {
            
            // check for duplicate keys
            val feedArgKeys = feed_args.get.map(_.key)
            // For keys a,b,a a single error is added that names the repeated keys.
            val dupFeedArgKeys = GtLoadConfig.findDuplicates(feedArgKeys)
            if(dupFeedArgKeys.nonEmpty) {
                errBuf += (s"${yamlPathPrefix}.feed_args: duplicate key(s): "+dupFeedArgKeys.mkString(","))
            }
            
            // validate key/value pairs
            errBuf ++= feed_args.get.flatMap(_.validate).map(s => s"${yamlPathPrefix}.feed_args: $s")
        }
        
        errBuf.toSeq
    }
    
    /** Create Gatling Feeder backed by the configured feed class. */
    
    def makeFeed:Feeder[String] = {
        
        // makeFeed throws instead of returning messages, so a missing or unloadable class stops
        // feeder creation.
        if(feed_class.isEmpty) throw new GtLoadConfigException(s"feed_class not defined")
        
        val TEST_FEED_INTF = "com.gw.gtload.ITestFeed"
        val testFeedClass = Class.forName(feed_class.get)
        val testFeedIntf = Class.forName(TEST_FEED_INTF)
        
        if(!testFeedIntf.isAssignableFrom(testFeedClass)) {
            throw new GtLoadConfigException(s"Class ${feed_class.get} is not a $TEST_FEED_INTF")
        }
        
        // Each call builds and initializes a new instance, so two feeders made from one GtFeed
        // share no feed state.
        val testFeed = testFeedClass.getDeclaredConstructor().newInstance().asInstanceOf[ITestFeed]
        testFeed.initialize(GtLoadConfig.argsToMap(feed_args).toMap)
        // The iterator only delegates, so the feeder ends when the feed's hasNext returns false.
        new Iterator[Map[String,String]] {
            override def hasNext:Boolean = testFeed.hasNext()
            override def next():Map[String,String] = testFeed.next()
        }
    }
}
