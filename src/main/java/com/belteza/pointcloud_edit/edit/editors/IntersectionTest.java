/*
 * Static tests between a sphere and a ClipBox. Each public test first moves the sphere centre into
 * the box's local frame. It then measures signed distances from that centre to the box's six face
 * planes, read from the box's plane list by index 0 to 5. The private helpers each compare one
 * such distance with the radius. Those comparisons decide whether the sphere lies wholly inside
 * the box or crosses one of its faces.
 */
package com.belteza.pointcloud_edit.edit.editors;

import com.belteza.api.rendering.clipbox.ClipBox;
import com.belteza.api.rendering.clipbox.Plane;

import gov.nasa.worldwind.geom.Vec4;

public class IntersectionTest {

    /**
     * Signed distance from the centre to the plane, taken along the normal: positive on the side
     * the normal points to, negative behind it. It is a true distance only when the normal has
     * unit length.
     */
    private static double plane_distance(Vec4 planePosition, Vec4 planeNormal, Vec4 sphereCenter) {

        return (planeNormal.dot3(sphereCenter.subtract3(planePosition)));
    }

    private static boolean sphere_inside_plane(Vec4 sphereCenter, double sphereRadius, Vec4 planePosition, Vec4 planeNormal) {

        // The whole sphere lies behind the plane only if the centre is more than one radius behind
        // it. For a plane at the origin with normal (0,0,1), centre (0,0,-3) and radius 2 give
        // -(-3) = 3 > 2, so it is inside; radius 3 is not, because the test is strict.
        return -(plane_distance(planePosition, planeNormal, sphereCenter)) > sphereRadius;
    }

    private static boolean sphere_outside_plane(Vec4 sphereCenter, double sphereRadius, Vec4 planePosition, Vec4 planeNormal) {

        // True only when the centre is more than one radius in front of the plane, so a sphere
        // touching or crossing it does not count as outside.
        return plane_distance(planePosition, planeNormal, sphereCenter) > sphereRadius;
    }

    private static boolean sphere_intersects_plane(Vec4 sphereCenter, double sphereRadius, Vec4 planePosition, Vec4 planeNormal) {

        // Crossing or touching the plane: for the same plane, a centre at z = 1 with radius 2
        // gives |1| <= 2, which is true.
        return Math.abs(plane_distance(planePosition, planeNormal, sphereCenter)) <= sphereRadius;
    }

    /**
     * Checks if the sphere is fully inside the box.
     *
     * @param box The box
     * @param sphere The sphere centre
     * @param sphereRadius The sphere radius.
     * @return True if completely inside
     */
    public static boolean sphere_inside_box(ClipBox box, Vec4 sphere, double sphereRadius) {

        // The inverse rotation is applied after subtracting the box position, so the centre lands
        // in the frame the planes are expressed in.
        Vec4 sphereCenter = sphere.subtract3(box.getPosition()).transformBy3(box.getRotation().getInverse());

        //The six planes of the box in local co-ords.
        Plane top = box.getPlanes().get(0);
        Plane bottom = box.getPlanes().get(1);
        Plane left = box.getPlanes().get(2);
        Plane right = box.getPlanes().get(3);
        Plane front = box.getPlanes().get(4);
        Plane back = box.getPlanes().get(5);

        // The sphere must pass all six checks. The first failing plane ends the test.
        if (!sphere_inside_plane(sphereCenter, sphereRadius, front.getPosition(), front.getNormal())) {
            return false;
        }

        if (!sphere_inside_plane(sphereCenter, sphereRadius, back.getPosition(), back.getNormal())) {
            return false;
        }

        if (!sphere_inside_plane(sphereCenter, sphereRadius, top.getPosition(), top.getNormal())) {
            return false;
        }

        if (!sphere_inside_plane(sphereCenter, sphereRadius, bottom.getPosition(), bottom.getNormal())) {
            return false;
        }

        if (!sphere_inside_plane(sphereCenter, sphereRadius, left.getPosition(), left.getNormal())) {
            return false;
        }
        if (!sphere_inside_plane(sphereCenter, sphereRadius, right.getPosition(), right.getNormal())) {
            return false;
        }
        return true;
    }

    public static boolean sphere_intersects_box(ClipBox box, Vec4 sphere, double sphereRadius) {

        Vec4 sphereCenter = sphere.subtract3(box.getPosition()).transformBy3(box.getRotation().getInverse());

        //The six planes of the box in local co-ords.
        Plane top = box.getPlanes().get(0);
        Plane bottom = box.getPlanes().get(1);
        Plane left = box.getPlanes().get(2);
        Plane right = box.getPlanes().get(3);
        Plane front = box.getPlanes().get(4);
        Plane back = box.getPlanes().get(5);

        //Check if the sphere is inbetween the planes of any 2 parallel faces.
        boolean in_left = !sphere_outside_plane(sphereCenter, sphereRadius, left.getPosition(), left.getNormal());
        boolean in_right = !sphere_outside_plane(sphereCenter, sphereRadius, right.getPosition(), right.getNormal());
        boolean in_front = !sphere_outside_plane(sphereCenter, sphereRadius, front.getPosition(), front.getNormal());
        boolean in_back = !sphere_outside_plane(sphereCenter, sphereRadius, back.getPosition(), back.getNormal());
        boolean in_top = !sphere_outside_plane(sphereCenter, sphereRadius, top.getPosition(), top.getNormal());
        boolean in_bottom = !sphere_outside_plane(sphereCenter, sphereRadius, bottom.getPosition(), bottom.getNormal());

        // A face counts as hit when the sphere crosses its plane and is not wholly in front of any
        // of the four faces next to it. The opposite face is not checked. A sphere that crosses no
        // face plane, including one lying wholly inside the box, falls through to false.
        if (sphere_intersects_plane(sphereCenter, sphereRadius, top.getPosition(), top.getNormal())) {

            if (in_left && in_right && in_front && in_back) {
                return true;
            }
        }
        if (sphere_intersects_plane(sphereCenter, sphereRadius, bottom.getPosition(), bottom.getNormal())) {

            if (in_left && in_right && in_front && in_back) {
                return true;
            }
        }
        if (sphere_intersects_plane(sphereCenter, sphereRadius, left.getPosition(), left.getNormal())) {

            if (in_top && in_bottom && in_front && in_back) {
                return true;
            }
        }
        if (sphere_intersects_plane(sphereCenter, sphereRadius, right.getPosition(), right.getNormal())) {

            if (in_top && in_bottom && in_front && in_back) {
                return true;
            }
        }
        if (sphere_intersects_plane(sphereCenter, sphereRadius, front.getPosition(), front.getNormal())) {

            if (in_top && in_bottom && in_left && in_right) {
                return true;
            }
        }
        if (sphere_intersects_plane(sphereCenter, sphereRadius, back.getPosition(), back.getNormal())) {

            if (in_top && in_bottom && in_left && in_right) {
                return true;
            }
        }
        // No face plane was crossed within its neighbouring faces.
        return false;
    }
}
