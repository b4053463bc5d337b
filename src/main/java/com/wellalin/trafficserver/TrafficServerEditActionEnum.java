/*
 * Applies single edits to the network geometry, route, location and attribute data held behind
 * ts.getPsOpenGeo(), one action per enum constant. Each exec parses the id argument and request
 * parameters, loads the affected record scoped to ts.getOpenGeoNetworkID(), changes it and writes
 * it back. Most actions end by writing a one-object JSON reply through printMessage, but a few
 * return without writing anything when a required parameter is missing. The constants share no
 * state, and parse or lookup failures leave exec as exceptions. Edits that move or re-link
 * endpoints then call IntersectionDesignerHelper.updateGeometry for each affected segment.
 */
package com.wellalin.trafficserver;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.trafficserver.networkintersections.IntersectionDesignerHelper;
import com.ixnovia.apputils.Nullifier;
import com.ixnovia.io.json.GeoJSONFeatureCollection;
import com.ixnovia.io.json.GeoJSONParser;
import com.ixnovia.io.json.SimpleJSONParser;

import solvedex.formats.io.ToJSONValue;
import solvedex.opengeodb.PsOpenGeoObject;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.network.GCNetworkObject;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRouteList;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkSegmentField;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The id argument means something different per constant: a location, intersection, segment,
 * point, route or sub-network id, and createpoint and createsegment ignore it.
 */
public enum TrafficServerEditActionEnum {
	locationsegment {
		@Override
		public void exec(final String geoID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			// The location id, lane and value parameters are all required, and a non-numeric one
			// throws before anything changes.
			final int locid = Integer.parseInt(geoID);
			final String value = r.getParameter("value");
			final int lane = Integer.parseInt(r.getParameter("lane"));
			final long segID = Long.parseLong(value);
			GCNetworkSegment segment = null;
			// segment stays null when segID is 0 or negative, or when getItem finds nothing, and
			// both cases fall through to clearing the segment link below.
			if (segID > 0) segment = ts.getPsOpenGeo().getPsSegments().getItem(ts.getOpenGeoNetworkID(), segID);
			final LoggingPosition lp = ts.getService().getPs().getPsSite().getLoggingPosition(locid);
			lp.setLane(lane);
			if (segment != null) {
				lp.setLRS_SegmentID(segment.getIDAsString());
				// The location's direction runs from the segment's destination leg to the
				// segment's direction code.
				lp.setDirectionFrom(segment.getDestinationLeg());
				lp.setDirectionTo(segment.getDirection().getCode());
				// A speed limit of 0 or less leaves the location's stored speed unchanged.
				if (segment.attributes.speedlimit_kph > 0) lp.setSpeed(segment.attributes.speedlimit_kph);
			}
			else lp.setLRS_SegmentID(null);
			ts.getService().getPs().getPsSite().updateLocation(user.getBiasUser(), lp, true, true);
			printMessage(pw,"Updated segment for location",null);
		}
	},
	buildintersection {
		@Override
		public void exec(final String intersectionID, final HttpServletRequest r,
				final TrafficServer ts, final TrafficServerUser user, final PrintWriter pw) throws Exception {
			
			// Every build passes this fixed chain id to the helper.
			final String chainID = "TESTBUILDINTERSECTION";

			String geojsonStr = r.getParameter("geojson");
			InputStream geojson = new ByteArrayInputStream(geojsonStr.getBytes());
			GeoJSONFeatureCollection features = null;
			try {
				features = GeoJSONParser.parse(geojson);
			} finally {
				geojson.close();
			}
			
			String turningmovements = r.getParameter("turningmovements");
			// turningmovements must be a JSON array of objects, each with from and to objects.
			List turns = SimpleJSONParser.parseStringAsArray(turningmovements);
			IntersectionDesignerHelper intersectionDesignerHelper = new IntersectionDesignerHelper(ts, features, chainID);
			
			for (int i = 0; i < turns.size(); i++) {
				Map tm = (Map) turns.get(i);
				// The turn's own segmentid is optional and defaults to 0, while id, legid and
				// segmentid inside from and to are required. For example,
				// {"segmentid":12,"from":{"id":5,"legid":2,"segmentid":7},"to":{"id":9,"legid":4,"segmentid":8}}
				// becomes addTurn(12,5,2,7,9,4,8).
				long segmentID = Long.parseLong(tm.getOrDefault("segmentid", "0").toString());
				Map from = (Map) tm.get("from");
				Map to = (Map) tm.get("to");
				intersectionDesignerHelper.addTurn(segmentID,
						Long.parseLong(from.get("id").toString()),
						Integer.parseInt(from.get("legid").toString()),
						Long.parseLong(from.get("segmentid").toString()),
						Long.parseLong(to.get("id").toString()),
						Integer.parseInt(to.get("legid").toString()),
						Long.parseLong(to.get("segmentid").toString()));
			}
			
			// execute runs once, after all turns are added, under the requesting user's id.
			intersectionDesignerHelper.execute(user.getUserID());
			
			printMessage(pw,"Updated intersection",null);
		}
	},
	removeroutesegment {
		@Override
		public void exec(final String routeID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long routeid = Long.parseLong(routeID);
			// value holds comma-separated segment ids, such as "3,8".
			final String segmentIDs[] = RawFmtUtils.split(r.getParameter("value"),',');
			for (final String segmentID : segmentIDs) {
				// Each id is parsed just before its own removal, so a bad entry later in the list
				// leaves the earlier removals already made.
				final long segmentid = Long.parseLong(segmentID);
				ts.getPsOpenGeo().getPsRoutes().getPsRouteSegments().removeSegment(ts.getOpenGeoNetworkID(), routeid, segmentid);
			}
			printMessage(pw,"Removed segments",null);
		}
	},
	addroutesegment {
		@Override
		public void exec(final String routeID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long routeid = Long.parseLong(routeID);
			final long segmentid = Long.parseLong(r.getParameter("value"));
			// The insert position defaults to 1, and a missing or non-integer seqid is caught and
			// keeps that default.
			int atSequenceID = 1;
			try {
				atSequenceID = Integer.parseInt(r.getParameter("seqid"));
			} catch (final Exception e) {}
			final int count = ts.getPsOpenGeo().getPsRoutes().getPsRouteSegments().insertSegment(ts.getOpenGeoNetworkID(), routeid, segmentid, atSequenceID);
			// The client receives the count returned by insertSegment.
			printMessage(pw,"Added segment",count);
		}
	},
	updatesegmentinfo {
		@Override
		public void exec(final String segmentID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long segmentid = Long.parseLong(segmentID);
			final GCNetworkSegment segment = ts.getPsOpenGeo().getPsSegments().getItem(ts.getOpenGeoNetworkID(),segmentid);
			
			// name, description, regionname and pathname are overwritten with whatever the request
			// holds, including null when a parameter is absent.
			segment.sourceID = r.getParameter("name");
			// The length is parsed as a double and cast down toward zero, so "12.9" becomes 12.
			segment.setLengthM((long)Double.parseDouble(r.getParameter("length")));
			segment.attributes.description = r.getParameter("description");
			
			segment.attributes.regionname = r.getParameter("regionname");
			segment.attributes.pathname = r.getParameter("pathname");
			
			final String origindir = r.getParameter("origindir");
			// The origin and destination legs change only when their parameters are present.
			if (origindir != null) segment.setOriginLeg(Integer.parseInt(origindir));
			final String destinationdir = r.getParameter("destinationdir");
			if (destinationdir != null) segment.setDestinationLeg(Integer.parseInt(destinationdir));
			
			final int changes = ts.getPsOpenGeo().getPsSegments().updateSegment(ts.getOpenGeoNetworkID(), segment);
			
			printMessage(pw,"Updated sequence. Made " + changes + " changes",changes);
		}
	},
	updatesegmentfield {
		@Override
		public void exec(final String segmentID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long segmentid = Long.parseLong(segmentID);
			
			// fieldid must exactly match a GCNetworkSegmentField constant name, or valueOf throws.
			final GCNetworkSegmentField field = GCNetworkSegmentField.valueOf(r.getParameter("fieldid"));
			final String value = Nullifier.nullify(r.getParameter("value"));
			
			final boolean didUpdate = ts.getPsOpenGeo().getPsSegments().updateSegmentField(ts.getOpenGeoNetworkID(), segmentid, field, value);
			
			// Only an endpoint change rebuilds the segment's geometry; other fields leave it as it
			// is.
			if (field == GCNetworkSegmentField.destinationid ||
					field == GCNetworkSegmentField.originid) {
				IntersectionDesignerHelper.updateGeometry(ts.getOpenGeoNetworkID(), segmentid, ts.getPsOpenGeo());
			}
			
			printMessage(pw,"Updated segment",didUpdate);
		}
	},
	updatesegmentswappoints {
		@Override
		public void exec(final String segmentID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long segmentid = Long.parseLong(segmentID);
			// The segment is read once, before either update, so both writes use the original
			// endpoints: origin 10 and destination 20 become origin 20 and destination 10.
			final GCNetworkSegment segment = ts.getPsOpenGeo().getPsSegments().getItem(ts.getOpenGeoNetworkID(),segmentid);
			final boolean didUpdate1 = ts.getPsOpenGeo().getPsSegments().updateSegmentField(ts.getOpenGeoNetworkID(), segmentid, GCNetworkSegmentField.originid, Long.toString(segment.getDestinationPointID()));
			final boolean didUpdate2 = ts.getPsOpenGeo().getPsSegments().updateSegmentField(ts.getOpenGeoNetworkID(), segmentid, GCNetworkSegmentField.destinationid, Long.toString(segment.getOriginPointID()));
			// Geometry is rebuilt after both endpoint ids are written.
			IntersectionDesignerHelper.updateGeometry(ts.getOpenGeoNetworkID(), segmentid, ts.getPsOpenGeo());
			// The reply reports true only when both field updates returned true.
			printMessage(pw,"Swapped segment points",(didUpdate1 && didUpdate2));
		}
	},
	deletesegment {
		@Override
		public void exec(final String segmentID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long segmentid = Long.parseLong(segmentID);
			final GCNetworkSegment segment = ts.getPsOpenGeo().getPsSegments().getItem(ts.getOpenGeoNetworkID(),segmentid);
			if (segment == null)  {
				// When the segment is not found, the reply carries the requested id and nothing is
				// deleted.
				printMessage(pw,"Segment not found",segmentid);
				return;
			}
			// The delete uses the loaded record's own id.
			final boolean didDelete = ts.getPsOpenGeo().getPsSegments().deleteItem(ts.getOpenGeoNetworkID(),segment.getAsLong());
			printMessage(pw,"Deleted segment",didDelete);
		}
	},
	createpoint {
		@Override
		public void exec(final String pointID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final GCNetworkPoint point = new GCNetworkPoint();
			point.getCoordinate().setLatLng(Double.parseDouble(r.getParameter("lat")), Double.parseDouble(r.getParameter("lng")));
			final String level = r.getParameter("level");
			// level is optional; lat and lng are required.
			if (level != null) point.setLevel(Integer.parseInt(level));
			// chainid passes through as given, possibly null, and the reply carries the id
			// assigned to the new point.
			final long newpointID = ts.getPsOpenGeo().getPsPoints().addPoint(ts.getOpenGeoNetworkID(), r.getParameter("chainid"), user.getUserID(), point);
			printMessage(pw,"Added point",newpointID);
		}
	},
	createsegment {
		@Override
		public void exec(final String pointID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long p1 = Long.parseLong(r.getParameter("p1"));
			final long p2 = Long.parseLong(r.getParameter("p2"));
			final GCNetworkPoint point1 = ts.getPsOpenGeo().getPsPoints().getItem(ts.getOpenGeoNetworkID(), p1);
			final GCNetworkPoint point2 = ts.getPsOpenGeo().getPsPoints().getItem(ts.getOpenGeoNetworkID(), p2);
			// The new segment is built with id 0 between the two loaded points; its stored id is
			// the value addSegment returns.
			final GCNetworkSegment segment = new GCNetworkSegment(0, point1, point2);
			
			segment.sourceID = r.getParameter("sourceid");
			
			final long segmentID = ts.getPsOpenGeo().getPsSegments().addSegment(ts.getOpenGeoNetworkID(), user.getUserID(), segment);
			printMessage(pw,"Added segment",segmentID);
		}
	},
	updatepointcoordinate {
		@Override
		public void exec(final String pointID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long pointid = Long.parseLong(pointID);
			final LatLongCoordinate coord = new LatLongCoordinate();
			coord.setLatLng(Double.parseDouble(r.getParameter("lat")), Double.parseDouble(r.getParameter("lng")));
			final boolean didUpdate = ts.getPsOpenGeo().getPsPoints().updatePointGeometry(ts.getOpenGeoNetworkID(), pointid, coord);
			
			// Every segment that ends at this point has its geometry rebuilt, whether or not
			// updatePointGeometry reported a change.
			final List<GCNetworkSegment> segments = ts.getPsOpenGeo().getPsSegments().getSegmentsWithEndPoint(ts.getOpenGeoNetworkID(), pointid, 0);
			for (final GCNetworkSegment s : segments) {
				IntersectionDesignerHelper.updateGeometry(ts.getOpenGeoNetworkID(), s.getAsLong(), ts.getPsOpenGeo());
			}

			printMessage(pw,"Updated point",didUpdate);
		}
	},
	nudgepoint {
		@Override
		public void exec(final String pointID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long pointid = Long.parseLong(pointID);
			
			final int dirCode = Integer.parseInt(r.getParameter("direction"));
			// direction is a numeric code mapped through ChannelDirEnum.fromCode, unlike
			// updaterouteinfo, which takes a constant name.
			final ChannelDirEnum dir = ChannelDirEnum.fromCode(dirCode);
			final int distance = Integer.parseInt(r.getParameter("distance"));
			
			final GCNetworkPoint point = ts.getPsOpenGeo().getPsPoints().getItem(ts.getOpenGeoNetworkID(), pointid);
			if (point == null) {
				printMessage(pw,"Point not found", pointid);
				return;
			}
			// The move is applied to the loaded copy first, and only the resulting coordinate is
			// written back.
			point.moveTo(dir, distance);
			final boolean didUpdate = ts.getPsOpenGeo().getPsPoints().updatePointGeometry(ts.getOpenGeoNetworkID(), pointid, point.getCoordinate());
			printMessage(pw,"Nudged point",didUpdate);
			
		}
	},
	nudgesegment {
		@Override
		public void exec(final String segmentID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long segmentid = Long.parseLong(segmentID);
			
			final int dirCode = Integer.parseInt(r.getParameter("direction"));
			final ChannelDirEnum dir = ChannelDirEnum.fromCode(dirCode);
			final int distance = Integer.parseInt(r.getParameter("distance"));
			
			final GCNetworkSegment segment = ts.getPsOpenGeo().getPsSegments().getItem(ts.getOpenGeoNetworkID(),segmentid);
			if (segment == null) {
				printMessage(pw,"Segment not found",segmentid);
				return;
			}
			
			// The segment is shifted in memory, then its geometry is stored through
			// updateSegmentGeometry.
			segment.moveTo(dir, distance);
			
			final int result = ts.getPsOpenGeo().getPsSegments().updateSegmentGeometry(ts.getOpenGeoNetworkID(), segment);
			
			printMessage(pw,"Nudged segment",result);
			
		}
	},
	editsegmentsequence {
		@Override
		public void exec(final String routeID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long routeid = Long.parseLong(routeID);
			final long segmentid = Long.parseLong(r.getParameter("value"));
			// The seqid default and fallback work as in addroutesegment.
			int atSequenceID = 1;
			try {
				atSequenceID = Integer.parseInt(r.getParameter("seqid"));
			} catch (final Exception e) {}
			final int changes = ts.getPsOpenGeo().getPsRoutes().getPsRouteSegments().setSequence(ts.getOpenGeoNetworkID(), routeid, segmentid, atSequenceID);
			printMessage(pw,"Updated sequence. Made " + changes + " changes",changes);
		}
	},
	updaterouteinfo {
		@Override
		public void exec(final String routeIDStr, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			
			final long routeID = Long.parseLong(routeIDStr);
			
			// The last argument is false here and for a merge target, but true where the route's
			// segments are copied (cloneroute, and the merge source).
			final GCNetworkRoute route = ts.getPsOpenGeo().getPsRoutes().getRoute(ts.getOpenGeoNetworkID(),routeID,false);
			
			// An empty or missing name keeps the stored one, which the routes table requires.
			final String name = Nullifier.nullify(r.getParameter("name"));
			if (name != null) route.sourceID = name;
			// dir must be a ChannelDirEnum constant name; a missing or unknown value throws before
			// updateRoute runs.
			route.setDirection(ChannelDirEnum.valueOf(r.getParameter("dir")));
			// Any value other than "true" (in any case), including a missing parameter, sets
			// cardinality to false.
			route.setCardinality(Boolean.parseBoolean(r.getParameter("card")));
			ts.getPsOpenGeo().getPsRoutes().updateRoute(ts.getOpenGeoNetworkID(), route);
			printMessage(pw,"Updated route",routeID);
		}
	},
	addnetworkroute {
		@Override
		public void exec(final String networkID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			// The id argument is the sub-network, and value is the route to add to it.
			final long subNetworkID = Long.parseLong(networkID);
			final long routeID = Long.parseLong(r.getParameter("value"));
			final String chainID = null; // Chain ID not implemented
			final int seqID = 1; // This is where we could put sequencing into the definition
			final int result = ts.getPsOpenGeo().getPsRouteGroups().insertRouteGroupElement(ts.getOpenGeoNetworkID(),
					chainID,
					user.getUserID(),
					subNetworkID,
					seqID,
					routeID
					);
			printMessage(pw,"Added route to network",result);
		}
	},
	removenetworkroute {
		@Override
		public void exec(final String networkID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long subNetworkID = Long.parseLong(networkID);
			final long routeID = Long.parseLong(r.getParameter("value"));
			// The reply carries the count returned by removeRouteGroupElement.
			final int changed = ts.getPsOpenGeo().getPsRouteGroups().removeRouteGroupElement(ts.getOpenGeoNetworkID(), subNetworkID, routeID);
			printMessage(pw,"Removed route from network",changed);
		}
	},
	setadditionalattributes {
		@Override
		public void exec(final String recID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {

			final long ID = Long.parseLong(recID);
			
			final String KEY_PROPERTYGROUPID = "propertygroupid";
            final String groupID = r.getParameter(KEY_PROPERTYGROUPID);
            // When propertygroupid or rectypeid is missing, the call returns with no reply
            // written.
            if (groupID == null) return;
            
            final String KEY_RECTYPEID = "rectypeid";
            String rectypeid = r.getParameter(KEY_RECTYPEID);
            if (rectypeid == null) return;

			
            PsOpenGeoObject ps = null;
            // rectypeid picks the store: address, segment, route or urbanarea. Any other value
            // leaves ps null and also returns without a reply.
            if (rectypeid.equals("address")) ps = ts.getPsOpenGeo().getPsPropertyAddresses();
            if (rectypeid.equals("segment")) ps = ts.getPsOpenGeo().getPsSegments();
            if (rectypeid.equals("route")) ps = ts.getPsOpenGeo().getPsRoutes();
            if (rectypeid.equals("urbanarea")) ps = ts.getPsOpenGeo().getPsUrbanAreas();
            
            if (ps == null) return;
            
			// The record must exist before its attribute group is read or written.
			final GCNetworkObject addr = ps.getItem(ts.getOpenGeoNetworkID(),ID);
			if (addr == null)  {
				printMessage(pw,"Record not found",ID);
				return;
			}
			
			    
			    // Attributes already stored for the group are kept unless the request holds the
			    // same key; a group with no stored attributes starts from an empty map.
			    Map<String, Object> props = ps.getItemInfo(ts.getOpenGeoNetworkID(), ID, groupID);
			    if (props == null) props = new HashMap<>();
			    
				// every request parameter is stored as an attribute
				final Enumeration<String> names = r.getParameterNames();
				while (names.hasMoreElements()) {
					final String key = names.nextElement();
					// For a parameter with several values, only the first is stored. For example,
					// stored {color=red, width=3} plus a request with color=blue gives
					// {color=blue, width=3}.
					final String newValue = r.getParameter(key);
					props.put(key,newValue);
				}
				
				// The two selector parameters are removed so they are not saved as attributes.
				props.remove(KEY_PROPERTYGROUPID);
				props.remove(KEY_RECTYPEID);
				
				final int replaced = ps.storeItemInfo(ts.getOpenGeoNetworkID(), ID, groupID, props);
				
			printMessage(pw,"Updated attributes " + addr.toString(),replaced);
		}
	},
	cloneroute {
		@Override
		public void exec(final String rID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long routeID = Long.parseLong(rID);
			final String newName = Nullifier.nullify(r.getParameter("name"));
			// Without a name, nothing is cloned and no reply is written.
			if (newName == null) return;
			
			final GCNetworkRoute route = ts.getPsOpenGeo().getPsRoutes().getRoute(ts.getOpenGeoNetworkID(),routeID,true);
			// The loaded copy, with its segments, is renamed and stored as a new route under a
			// null chain id; the source route is not written back.
			route.sourceID = newName;
			final long newRouteID = ts.getPsOpenGeo().getPsRoutes().addRoute(ts.getOpenGeoNetworkID(), null, user.getUserID(), route);
			printMessage(pw,"Cloned route",newRouteID);
		}
	},
	mergewithroute {
		@Override
		public void exec(final String rID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long routeToMergeID = Long.parseLong(rID);
			// targetid is required and names the route that receives the segments.
			final long routeToMergeIntoID = Long.parseLong(r.getParameter("targetid"));
			
			final GCNetworkRoute sourceRoute = ts.getPsOpenGeo().getPsRoutes().getRoute(ts.getOpenGeoNetworkID(),routeToMergeID,true);
			final GCNetworkRoute routeToMergeInto = ts.getPsOpenGeo().getPsRoutes().getRoute(ts.getOpenGeoNetworkID(),routeToMergeIntoID,false);
			
			// The source route's segments are added to the target, and the source route itself is
			// not changed here.
			ts.getPsOpenGeo().getPsRoutes().getPsRouteSegments().addSegments(ts.getOpenGeoNetworkID(), routeToMergeInto.getAsLong(), sourceRoute.segments());
			printMessage(pw,"Route was merged",routeToMergeIntoID);
		}
	},
	reverseroutesequence {
		@Override
		public void exec(final String rID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final long routeID = Long.parseLong(rID);
			// The reply carries the result returned by reverseSequence.
			final int result = ts.getPsOpenGeo().getPsRoutes().getPsRouteSegments().reverseSequence(ts.getOpenGeoNetworkID(), routeID);
			printMessage(pw,"Reversed sequence",result);
		}
	},
	createnetwork {
		@Override
		public void exec(final String rID, final HttpServletRequest r, final TrafficServer ts,
				final TrafficServerUser user, final PrintWriter pw) throws Exception {
			final GCNetworkRouteList network = new GCNetworkRouteList();
			network.sourceID = Nullifier.nullify(r.getParameter("name"));
			// Without a name, no network is created and no reply is written.
			if (network.sourceID == null) return;
			// The id returned by addRouteGroup is set on the object so that the reply can report
			// it.
			network.setID(ts.getPsOpenGeo().getPsRouteGroups().addRouteGroup(ts.getOpenGeoNetworkID(), null, user.getUserID(), network));
			printMessage(pw,"Added network",network.getAsLong());
		}
	},
	;
	
	/**
	 * Each constant implements this method and writes its JSON reply, if any, to pw.
	 */
	public abstract void exec(String id, HttpServletRequest r, TrafficServer ts, TrafficServerUser user, PrintWriter pw) throws Exception;
	
	/**
	 * Writes {"text": "<message>", "value": <value>}. The message is placed between the quotes
	 * exactly as given, and the value is rendered by ToJSONValue using a double-quote character.
	 */
	protected void printMessage(final PrintWriter pw, final String message, final Object value) {
		final Function<Object, String> toJScriptVariable = new ToJSONValue('"');
		pw.print("{\"text\": \"" + message + "\", \"value\": ");
		pw.print(toJScriptVariable.apply(value));
		pw.print("}");
	}
}
